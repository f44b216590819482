package com.velmedex.server.ejb.publication;

/**
 * One entry of a session's scope.
 */
public class ScopeResult {

	/**
	 * One XML element for this entry.
	 */
	public String toXML() {
		return "<row/>";
	}
}
