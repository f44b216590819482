package com.velmedex.server.utils;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Progress of one task of a running (or the last) import run: status, records done of total, percent.
 */
public class ProgressInfo extends StagingRow {

	public ProgressInfo(ResultSet rs) throws SQLException {
		super(rs);
	}
}
