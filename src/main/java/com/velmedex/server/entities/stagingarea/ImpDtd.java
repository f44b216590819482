package com.velmedex.server.entities.stagingarea;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A DTD of the import: its file name and its text.
 */
public class ImpDtd extends StagingRow {

	public ImpDtd(ResultSet rs) throws SQLException {
		super(rs);
	}

	public String getDtdName() {
		return get("dtd_name");
	}

	public String getDtd() {
		return get("dtd");
	}
}
