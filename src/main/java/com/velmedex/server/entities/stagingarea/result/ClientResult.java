package com.velmedex.server.entities.stagingarea.result;

/**
 * A client of the import module, one row of the clients list.
 */
public class ClientResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
