package com.velmedex.server.ejb.publication;

import com.velmedex.server.utils.CASUtils;

/**
 * One entry of a publication, document or spread list: a row of puc_publication, puc_document or a spread of
 * puc_page.
 */
public class ListResult {

	private final String type;

	private final String id;

	private final String parentID;

	private final String label;

	private final String sort;

	private final String active;

	private final String deleted;

	private final String level;

	private final String pages;

	/**
	 * @param type publication, document or spread
	 * @param level depth in a tree (0 at the top), null outside a tree
	 * @param pages number of pages of a spread, null for other entries
	 */
	public ListResult(String type, String id, String parentID, String label, String sort, String active, String deleted,
			String level, String pages) {
		this.type = type;
		this.id = id;
		this.parentID = parentID;
		this.label = label;
		this.sort = sort;
		this.active = active;
		this.deleted = deleted;
		this.level = level;
		this.pages = pages;
	}

	/**
	 * Appends one XML element for this entry.
	 *
	 * @param sb the buffer to append to
	 * @param full whether all attributes are written, or only type, id, parentID and label
	 */
	public void toXML(StringBuilder sb, boolean full) {
		sb.append(toXML(full));
	}

	/**
	 * One XML element for this entry.
	 *
	 * @param full whether all attributes are written, or only type, id, parentID and label
	 */
	public String toXML(boolean full) {
		StringBuilder sb = new StringBuilder("<row");
		attribute(sb, "type", type);
		attribute(sb, "id", id);
		attribute(sb, "parentID", parentID);
		attribute(sb, "label", label);
		if (full) {
			attribute(sb, "sort", sort);
			attribute(sb, "active", active);
			attribute(sb, "deleted", deleted);
			attribute(sb, "level", level);
			attribute(sb, "pages", pages);
		}
		return sb.append("/>").toString();
	}

	private static void attribute(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append(' ').append(name).append("=\"").append(CASUtils.string2attribute(value)).append('"');
		}
	}
}
