package com.velmedex.cas.server.importmodule.framework.result;

/**
 * A container (e.g. a project) in a container tree.
 */
public class CometContainerResult {

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<row/>";
	}
}
