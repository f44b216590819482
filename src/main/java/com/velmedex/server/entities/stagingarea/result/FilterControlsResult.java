/*
 * Wraps one filter control row read from a ResultSet, with getId reading its id column.
 */
package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A control of a filter window.
 */
public class FilterControlsResult extends StagingRow {

	public FilterControlsResult(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * Gives "" rather than null when the id column is missing or null.
	 */
	public String getId() {
		return get("id");
	}
}
