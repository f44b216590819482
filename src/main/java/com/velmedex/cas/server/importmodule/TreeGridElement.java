package com.velmedex.cas.server.importmodule;

/**
 * A node of the import tree grid.
 */
public class TreeGridElement {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
