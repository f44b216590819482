/*
 * Sets the workflow status of a row of puc_publication, puc_document or puc_page by keeping one
 * wfm_status_of_object row per object and table. The method checks the table name, parses both
 * ids, checks that the object and a status bound to that table exist, and then updates or inserts.
 * All of this runs on one connection, either the caller's or a new one that is closed at the end.
 */
package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.ejb.cometData.CometDB;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;

/**
 * Bean of {@link WorkflowLocal}: an object has one row in wfm_status_of_object, which holds its status.
 */
@Stateless
public class WorkflowBean implements WorkflowLocal {

	/** the tables whose rows can have a status */
	private static final List<String> TABLES = Arrays.asList("puc_publication", "puc_document", "puc_page");

	/**
	 * Inserts or updates the object's wfm_status_of_object row.
	 * @param commit true commits a caller's connection that is not in auto-commit mode
	 * @throws ServerException when the table, the object or the status (of that table) does not exist
	 */
	@Override
	public void insertUpdateWfmStatusOfObject(String sessionID, String objectID, String statusID, String tableName,
			Connection connection, boolean commit) throws ServerException {
		// The table name is concatenated into SQL below, so only the three listed names get past
		// this point.
		if (!TABLES.contains(tableName)) {
			throw new ServerException(-1, this, "Objects of '" + tableName + "' have no status.");
		}
		// Both ids are parsed before any connection opens. Null, "" or text that is not a number
		// fails here, while " 42 " becomes 42 after trimming.
		long object = id(objectID, "object");
		long status = id(statusID, "status");
		// own is null when the caller passed a connection, so try-with-resources closes only a
		// connection this method opened.
		try (Connection own = CometDB.openUnless(connection, sessionID, this)) {
			Connection conn = own != null ? own : connection;
			if (!exists(conn, "SELECT 1 FROM " + tableName + " WHERE id = ?", object)) {
				throw new ServerException(-1, this, "Object '" + objectID + "' of " + tableName + " not found.");
			}
			// A status counts only for the table named in its keyname_of_entity, so a puc_page
			// status cannot be set on a puc_document row.
			try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM wfm_status WHERE id = ? AND keyname_of_entity = ?")) {
				ps.setLong(1, status);
				ps.setString(2, tableName);
				try (ResultSet r = ps.executeQuery()) {
					if (!r.next()) {
						throw new ServerException(-1, this, "Status '" + statusID + "' of " + tableName + " not found.");
					}
				}
			}
			// A second call for the same object and table updates the existing row instead of
			// adding another one.
			boolean update = exists(conn, "SELECT 1 FROM wfm_status_of_object WHERE object_id = ? AND table_name = '" + tableName + "'", object);
			try (PreparedStatement ps = conn.prepareStatement(update ? "UPDATE wfm_status_of_object SET wfm_status_id = ? WHERE object_id = ? AND table_name = ?"
					: "INSERT INTO wfm_status_of_object (wfm_status_id, object_id, table_name, id) VALUES (?, ?, ?, NEXT VALUE FOR puc_seq)")) {
				// Both statements take status, object and table in the same three positions, so
				// one set of bindings serves either; the insert's id comes from puc_seq.
				ps.setLong(1, status);
				ps.setLong(2, object);
				ps.setString(3, tableName);
				ps.executeUpdate();
			}
			// Committing depends on the caller's flag; with auto-commit on, each statement is
			// already committed and nothing more is needed.
			if (commit && !conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException e) {
			throw new ServerException(-1, this, "insertUpdateWfmStatusOfObject: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs a query whose only parameter is the id and reports whether it returns a row.
	 */
	private static boolean exists(Connection conn, String sql, long id) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setLong(1, id);
			try (ResultSet r = ps.executeQuery()) {
				return r.next();
			}
		}
	}

	/**
	 * Null is parsed as "", so it fails like any other non-number with a ServerException that
	 * names the kind of id.
	 */
	private long id(String value, String name) throws ServerException {
		try {
			return Long.parseLong(CASUtils.ifnull(value, "").trim());
		} catch (NumberFormatException e) {
			throw new ServerException(-1, this, "Invalid " + name + " id '" + value + "'.");
		}
	}
}
