package com.velmedex.server.entities.stagingarea.result;

/**
 * A country of the import module, one row of the countries list.
 */
public class CountriesResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
