package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A task of an import set; the servlet closes the element left open by toXMLSpecial.
 */
public class ImpTaskResult extends StagingRow {

	public ImpTaskResult(ResultSet rs) throws SQLException {
		super(rs);
	}
}
