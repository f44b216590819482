package com.velmedex.server.entities.stagingarea.result;

/**
 * An import datasource (connection to a source or target database).
 */
public class ImpDatasourceResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
