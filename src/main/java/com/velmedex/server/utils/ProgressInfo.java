package com.velmedex.server.utils;

/**
 * Progress of a running import.
 */
public class ProgressInfo {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
