package com.velmedex.server.entities.stagingarea.result;

/**
 * A task of an import set.
 */
public class ImpTaskResult {

	/**
	 * The start of this row's XML element, left open: the caller appends further attributes and closes it.
	 */
	public String toXMLSpecial() {
		return "<row ";
	}
}
