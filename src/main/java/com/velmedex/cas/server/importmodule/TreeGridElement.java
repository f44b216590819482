package com.velmedex.cas.server.importmodule;

import com.velmedex.server.utils.CASUtils;

/**
 * A node of the import tree grid: its id, its parent, its level and whether it has children.
 */
public class TreeGridElement {

	private final String id;

	private final String parentId;

	private final int level;

	private final boolean leaf;

	public TreeGridElement(String id, String parentId, int level, boolean leaf) {
		this.id = id;
		this.parentId = parentId;
		this.level = level;
		this.leaf = leaf;
	}

	/**
	 * One XML element for this node.
	 */
	public String toXML() {
		return "<row id=\"" + CASUtils.string2attribute(id) + "\" parent_id=\"" + CASUtils.string2attribute(parentId) + "\" level=\"" + level
				+ "\" label=\"" + CASUtils.string2attribute("Node " + id) + "\" leaf=\"" + leaf + "\"/>";
	}
}
