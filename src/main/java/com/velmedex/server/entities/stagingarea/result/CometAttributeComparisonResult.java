package com.velmedex.server.entities.stagingarea.result;

/**
 * An attribute in the comparison of an import with its target datasource.
 */
public class CometAttributeComparisonResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
