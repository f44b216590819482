package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An imported container compared with the target: the target's id and the status.
 */
public class CometContainerComparisonResult extends StagingRow {

	public CometContainerComparisonResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
