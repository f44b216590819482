package com.velmedex.server.entities.stagingarea.result;

/**
 * One entry of an import log: its index, text, creation time and type.
 */
public class ImportLogFromFile {

	private int index;

	private String logData;

	private String createdOn;

	private String logType;

	public int getIndex() {
		return index;
	}

	public String getLogData() {
		return logData;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public String getLogType() {
		return logType;
	}
}
