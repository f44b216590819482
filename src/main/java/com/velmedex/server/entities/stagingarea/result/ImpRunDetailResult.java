package com.velmedex.server.entities.stagingarea.result;

/**
 * Details of one run of an import.
 */
public class ImpRunDetailResult {

	/**
	 * One XML element for this run; xmlType selects the form the client asked for (the field-less form is the same for every type).
	 */
	public String toXML(String xmlType) {
		return "<row/>";
	}
}
