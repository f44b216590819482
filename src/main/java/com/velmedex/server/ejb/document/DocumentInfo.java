package com.velmedex.server.ejb.document;

import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;

/**
 * A registered document: its id, its file and the instance that has it open.
 */
public class DocumentInfo {

	private final String filename;
	private InDesignServerInstance serverInstance;

	public DocumentInfo(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * @return the instance that has the document open, or null
	 */
	public InDesignServerInstance getServerInstance() {
		return serverInstance;
	}
}
