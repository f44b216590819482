package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A country of the import module, one row of the countries list.
 */
public class CountriesResult extends StagingRow {

	public CountriesResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
