package com.velmedex.server.ejb.publication;

import com.velmedex.server.utils.CASUtils;

/**
 * One entry of a session's scope: a name (login, dataset, or a user property) and its value.
 */
public class ScopeResult {

	private final String name;

	private final String value;

	public ScopeResult(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * One XML element for this entry.
	 */
	public String toXML() {
		return "<row name=\"" + CASUtils.string2attribute(name) + "\" value=\"" + CASUtils.string2attribute(value) + "\"/>";
	}
}
