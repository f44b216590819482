package com.velmedex.server.ejb.document;

import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;

/**
 * A registered document: its id, its file, the session that registered it and the instance that has it open.
 */
public class DocumentInfo {

	private final String documentID;
	private final String filename;
	private final String sessionID;
	private final boolean temporary;
	private volatile InDesignServerInstance serverInstance;

	/**
	 * @param temporary true for a file the server made itself (a copy, an upload, a built document), which lives in
	 *            the session's tmp folder
	 */
	public DocumentInfo(String documentID, String filename, String sessionID, boolean temporary) {
		this.documentID = documentID;
		this.filename = filename;
		this.sessionID = sessionID;
		this.temporary = temporary;
	}

	public String getDocumentID() {
		return documentID;
	}

	public String getFilename() {
		return filename;
	}

	public String getSessionID() {
		return sessionID;
	}

	public boolean isTemporary() {
		return temporary;
	}

	/**
	 * @return the instance that has the document open, or null
	 */
	public InDesignServerInstance getServerInstance() {
		return serverInstance;
	}

	public void setServerInstance(InDesignServerInstance serverInstance) {
		this.serverInstance = serverInstance;
	}
}
