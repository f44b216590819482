package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An imported attribute compared with the target: its value, the target's value and the status.
 */
public class CometAttributeComparisonResult extends StagingRow {

	public CometAttributeComparisonResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
