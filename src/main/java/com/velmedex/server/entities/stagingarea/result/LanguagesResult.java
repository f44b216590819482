package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A language of the import module, one row of the languages list.
 */
public class LanguagesResult extends StagingRow {

	public LanguagesResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
