package com.velmedex.server.entities.cometStandard.report.workflow;

/**
 * A workflow status that objects (documents, master documents ...) can be in.
 */
public class WfmStatus {

	private String id;

	public WfmStatus(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
