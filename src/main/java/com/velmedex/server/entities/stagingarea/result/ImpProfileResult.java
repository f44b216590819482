package com.velmedex.server.entities.stagingarea.result;

/**
 * An import profile.
 */
public class ImpProfileResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
