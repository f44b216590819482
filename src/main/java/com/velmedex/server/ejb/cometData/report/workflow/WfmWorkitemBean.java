/*
 * Adds one wfm_workitem row that links a workflow process to a row of another table, after
 * checking that both rows exist in the session's dataset. Both ids are converted by PlanningDB
 * before the connection is opened, and the two checks and the insert share that one connection.
 */
package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.ejb.publication.PlanningDB;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.ejb.Stateless;

/**
 * Bean of {@link WfmWorkitemLocal}: the work items are the rows of wfm_workitem, the processes those of wfm_process.
 */
@Stateless
public class WfmWorkitemBean implements WfmWorkitemLocal {

	/**
	 * @throws ServerException when the process or the object does not exist
	 */
	@Override
	public void insertWorkitem(String sessionID, String processID, String objectID, String tableName, boolean started) throws ServerException {
		Long process = PlanningDB.id(processID);
		Long object = PlanningDB.id(objectID);
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			// The process is checked first, so when both rows are missing the error names the
			// process.
			if (!PlanningDB.exists(conn, "wfm_process", process)) {
				throw new ServerException(-1, this, "Workflow process '" + processID + "' not found.");
			}
			// NewWorkflowBean passes "puc_document" as tableName.
			if (!PlanningDB.exists(conn, tableName, object)) {
				throw new ServerException(-1, this, "Object '" + objectID + "' of " + tableName + " not found.");
			}
			// The work item's own id is drawn from puc_seq inside the insert, and started is
			// stored as 1 or 0.
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO wfm_workitem (id, wfm_process_id, object_id, table_name, started)"
					+ " VALUES (NEXT VALUE FOR puc_seq, ?, ?, ?, ?)")) {
				ps.setLong(1, process);
				ps.setLong(2, object);
				ps.setString(3, tableName);
				ps.setInt(4, started ? 1 : 0);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			// SQL failures become a ServerException that keeps the cause.
			throw new ServerException(-1, this, "insertWorkitem: " + e.getMessage(), e);
		}
	}
}
