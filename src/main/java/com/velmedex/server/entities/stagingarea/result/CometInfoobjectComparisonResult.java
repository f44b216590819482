package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An imported infoobject compared with the target: the target's id and the status.
 */
public class CometInfoobjectComparisonResult extends StagingRow {

	public CometInfoobjectComparisonResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
