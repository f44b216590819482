package com.velmedex.server.entities.stagingarea.result;

/**
 * A container in the comparison of an import with its target datasource.
 */
public class CometContainerComparisonResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
