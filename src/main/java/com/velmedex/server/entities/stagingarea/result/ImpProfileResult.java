package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An import profile: the defaults of a new import set and its task.
 */
public class ImpProfileResult extends StagingRow {

	public ImpProfileResult() {
	}

	public ImpProfileResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
