package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A position (condition) of a saved filter: table, column, operator and value.
 */
public class FiltersPosResult extends StagingRow {

	public FiltersPosResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
