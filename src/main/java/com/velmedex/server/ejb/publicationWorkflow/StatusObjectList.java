package com.velmedex.server.ejb.publicationWorkflow;

/**
 * A workflow status of an object, one row of a status list.
 */
public class StatusObjectList {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
