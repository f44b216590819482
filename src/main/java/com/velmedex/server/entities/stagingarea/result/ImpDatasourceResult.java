package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A data source of the import (its password is not sent).
 */
public class ImpDatasourceResult extends StagingRow {

	public ImpDatasourceResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
