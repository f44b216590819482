package com.velmedex.server.entities.stagingarea.result;

/**
 * An import method with its step classes.
 */
public class ImpImpmethodResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
