package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.ImpImportset;
import com.velmedex.server.utils.CASUtils;

/**
 * An import set as sent to the clients.
 */
public class ImpImportsetResult extends ImpImportset {

	/**
	 * One XML element for this import set, its fields as attributes.
	 */
	public String toXML() {
		return "<row id=\"" + CASUtils.string2attribute(CASUtils.ifnull(getId(), "")) + "\" profileId=\""
				+ CASUtils.string2attribute(CASUtils.ifnull(getProfileId(), "")) + "\"/>";
	}
}
