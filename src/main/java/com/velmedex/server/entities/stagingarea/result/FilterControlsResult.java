package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.utils.CASUtils;

/**
 * A control of a filter window.
 */
public class FilterControlsResult {

	private String id;

	public String getId() {
		return id;
	}

	/**
	 * One XML element for this control, its fields as attributes.
	 */
	public String toXML() {
		return "<row id=\"" + CASUtils.string2attribute(CASUtils.ifnull(id, "")) + "\"/>";
	}
}
