package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A client of the import module, one row of the clients list.
 */
public class ClientResult extends StagingRow {

	public ClientResult() {
	}

	public ClientResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
