package com.velmedex.server.entities.stagingarea;

/**
 * Link between an import profile and a DTD.
 */
public class ImpDtdxprofile {

	private String dtdId;

	public String getDtdId() {
		return dtdId;
	}
}
