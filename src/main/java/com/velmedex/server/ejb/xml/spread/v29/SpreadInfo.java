package com.velmedex.server.ejb.xml.spread.v29;

/**
 * One spread of a document's spread XML (version 2.9).
 */
public class SpreadInfo {

	private final String pagecount;

	SpreadInfo(String pagecount) {
		this.pagecount = pagecount;
	}

	/**
	 * @return the number of pages on the spread
	 */
	public String getPagecount() {
		return pagecount;
	}
}
