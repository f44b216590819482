/*
 * An immutable snapshot of one instance's id, name, endpoint, type, server id and running flag, as
 * InDesignServerInstance.getInfo() builds it. Later status changes do not alter a snapshot that
 * already exists.
 */
package com.velmedex.server.ejb.indesignserver;

/**
 * What is known of an InDesign Server instance at one moment.
 */
public class InDesignServerInstanceInfo {

	private final int id;
	/**
	 * Built as "instance" plus the id, so id 2 gives instance2.
	 */
	private final String name;
	private final String endpoint;
	private final String typeName;
	private final String serverID;
	private final boolean running;

	public InDesignServerInstanceInfo(int id, String name, String endpoint, String typeName, String serverID, boolean running) {
		this.id = id;
		this.name = name;
		this.endpoint = endpoint;
		this.typeName = typeName;
		this.serverID = serverID;
		this.running = running;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getServerID() {
		return serverID;
	}

	public boolean isRunning() {
		return running;
	}
}
