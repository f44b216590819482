package com.velmedex.server.entities.stagingarea.result;

/**
 * A position (condition) of a saved filter.
 */
public class FiltersPosResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
