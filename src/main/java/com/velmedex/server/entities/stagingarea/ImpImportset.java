package com.velmedex.server.entities.stagingarea;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An import set: what is imported, with which profile.
 */
public class ImpImportset extends StagingRow {

	public ImpImportset(ResultSet rs) throws SQLException {
		super(rs);
	}

	public String getId() {
		return get("id");
	}

	public String getProfileId() {
		return get("profile_id");
	}
}
