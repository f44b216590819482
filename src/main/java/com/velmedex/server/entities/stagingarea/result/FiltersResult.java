package com.velmedex.server.entities.stagingarea.result;

/**
 * A saved search filter of a window.
 */
public class FiltersResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
