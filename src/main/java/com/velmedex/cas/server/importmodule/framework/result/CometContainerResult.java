package com.velmedex.cas.server.importmodule.framework.result;

import com.velmedex.server.utils.CASUtils;

/**
 * A container in a container tree: a project (a row of puc_project) or a publication of a project.
 */
public class CometContainerResult {

	private final String type;

	private final String id;

	private final String parentID;

	private final String name;

	public CometContainerResult(String type, String id, String parentID, String name) {
		this.type = type;
		this.id = id;
		this.parentID = parentID;
		this.name = name;
	}

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		return "<container type=\"" + CASUtils.string2attribute(type) + "\" id=\"" + CASUtils.string2attribute(id)
				+ "\" parentID=\"" + CASUtils.string2attribute(parentID) + "\" name=\"" + CASUtils.string2attribute(name) + "\"/>";
	}
}
