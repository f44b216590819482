package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.utils.CASUtils;

/**
 * One entry of an import log: its index, text, creation time and type.
 */
public class ImportLogFromFile {

	private int index;

	private String logData;

	private String createdOn;

	private String logType;

	public ImportLogFromFile(int index, String logData, String createdOn, String logType) {
		this.index = index;
		this.logData = logData;
		this.createdOn = createdOn;
		this.logType = logType;
	}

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

	/**
	 * One XML element for this entry, its fields as attributes.
	 */
	public String toXML() {
		return "<row index=\"" + index + "\" log_data=\"" + CASUtils.string2attribute(logData) + "\" created_on=\""
				+ CASUtils.string2attribute(createdOn) + "\" log_type=\"" + CASUtils.string2attribute(logType) + "\"/>";
	}
}
