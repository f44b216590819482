package com.velmedex.server.entities.stagingarea.result;

/**
 * A language of the import module, one row of the languages list.
 */
public class LanguagesResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
