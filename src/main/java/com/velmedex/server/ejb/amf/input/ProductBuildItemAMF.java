package com.velmedex.server.ejb.amf.input;

/**
 * One product to place on a page: its item and parent item, its record id and the page item (template) to use.
 */
public class ProductBuildItemAMF {

	private String itemID;
	private String parentItemID;
	private String id1;
	private String id2;
	private String id3;
	private String stringID;
	private String pageItemID;

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public void setParentItemID(String parentItemID) {
		this.parentItemID = parentItemID;
	}

	public void setId1(String id1) {
		this.id1 = id1;
	}

	public void setId2(String id2) {
		this.id2 = id2;
	}

	public void setId3(String id3) {
		this.id3 = id3;
	}

	public void setStringID(String stringID) {
		this.stringID = stringID;
	}

	public void setPageItemID(String pageItemID) {
		this.pageItemID = pageItemID;
	}

	public String getId1() {
		return id1;
	}

	public String getId2() {
		return id2;
	}

	public String getId3() {
		return id3;
	}

	public String getStringID() {
		return stringID;
	}

	public String getPageItemID() {
		return pageItemID;
	}
}
