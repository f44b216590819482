package com.velmedex.server.entities.stagingarea;

/**
 * A DTD of the import: its file name and its text.
 */
public class ImpDtd {

	private String dtdName;

	private String dtd;

	public String getDtdName() {
		return dtdName;
	}

	public String getDtd() {
		return dtd;
	}
}
