package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Local;

/**
 * The workflow status of objects (rows of other tables).
 * A Connection parameter is an open connection of the session's dataset to work in, or null to open one.
 */
@Local
public interface WorkflowLocal {

	/** Sets the status of the object with the given id in the given table. */
	void insertUpdateWfmStatusOfObject(String sessionID, String objectID, String statusID, String tableName,
			Connection connection, boolean commit) throws ServerException;
}
