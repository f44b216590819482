package com.velmedex.server.entities.stagingarea.result;

/**
 * An infoobject in the comparison of an import with its target datasource.
 */
public class CometInfoobjectComparisonResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
