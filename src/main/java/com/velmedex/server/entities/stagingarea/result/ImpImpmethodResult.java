package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An import method: the classes of its three steps.
 */
public class ImpImpmethodResult extends StagingRow {

	public ImpImpmethodResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
