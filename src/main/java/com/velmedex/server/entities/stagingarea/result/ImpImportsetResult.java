package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.ImpImportset;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An import set as sent to the clients.
 */
public class ImpImportsetResult extends ImpImportset {

	public ImpImportsetResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
