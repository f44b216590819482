package com.velmedex.server.ejb.publication;

/**
 * One entry of a publication, document or spread list.
 */
public class ListResult {

	/**
	 * Appends one XML element for this entry.
	 *
	 * @param sb the buffer to append to
	 * @param full whether all attributes are written (this entry has none yet)
	 */
	public void toXML(StringBuilder sb, boolean full) {
		sb.append(toXML(full));
	}

	/**
	 * One XML element for this entry.
	 *
	 * @param full whether all attributes are written (this entry has none yet)
	 */
	public String toXML(boolean full) {
		return "<row/>";
	}
}
