package com.velmedex.server.entities.stagingarea.result;

/**
 * A property of a filter control, one row of getcontrolProp.
 */
public class FilterControlsPosResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
