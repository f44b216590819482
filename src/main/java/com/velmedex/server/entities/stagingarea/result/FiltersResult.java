/*
 * One saved filter row, with the ResultSet's columns taken over by StagingRow and binary ones left
 * out.
 */
package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A saved filter of a window.
 */
public class FiltersResult extends StagingRow {

	public FiltersResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
