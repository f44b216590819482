package com.velmedex.server.ejb.publicationWorkflow;

import com.velmedex.server.utils.CASUtils;

/**
 * A workflow status (a row of wfm_status), and for the status of an object also the object and the id of its
 * wfm_status_of_object row.
 */
public class StatusObjectList {

	private final String id;

	private final String keynameOfEntity;

	private final String keyname;

	private final String label;

	private final String sort;

	private final String objectID;

	private final String statusOfObjectID;

	private final String publicationID;

	/**
	 * @param id the status id, "" when the object has no status yet
	 * @param objectID the object, null in a list of statuses
	 */
	public StatusObjectList(String id, String keynameOfEntity, String keyname, String label, String sort, String objectID,
			String statusOfObjectID, String publicationID) {
		this.id = id;
		this.keynameOfEntity = keynameOfEntity;
		this.keyname = keyname;
		this.label = label;
		this.sort = sort;
		this.objectID = objectID;
		this.statusOfObjectID = statusOfObjectID;
		this.publicationID = publicationID;
	}

	/**
	 * One XML element for this row.
	 */
	public String toXML() {
		StringBuilder sb = new StringBuilder("<row");
		attribute(sb, "id", id);
		attribute(sb, "keynameOfEntity", keynameOfEntity);
		attribute(sb, "keyname", keyname);
		attribute(sb, "label", label);
		attribute(sb, "sort", sort);
		attribute(sb, "objectID", objectID);
		attribute(sb, "statusOfObjectID", statusOfObjectID);
		attribute(sb, "publicationID", publicationID);
		return sb.append("/>\n").toString();
	}

	private static void attribute(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append(' ').append(name).append("=\"").append(CASUtils.string2attribute(value)).append('"');
		}
	}
}
