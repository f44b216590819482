package com.velmedex.server.entities.stagingarea;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Link between an import profile and a DTD.
 */
public class ImpDtdxprofile extends StagingRow {

	public ImpDtdxprofile(ResultSet rs) throws SQLException {
		super(rs);
	}

	public String getDtdId() {
		return get("dtd_id");
	}
}
