package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A property (name and value) of a filter control.
 */
public class FilterControlsPosResult extends StagingRow {

	public FilterControlsPosResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
