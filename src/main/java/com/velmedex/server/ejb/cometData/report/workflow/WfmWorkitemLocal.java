package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Workflow work items: the work item of a workflow process on an object (a row of another table).
 */
@Local
public interface WfmWorkitemLocal {

	/** Adds the work item of the process to the object with the given id in the given table, started or not. */
	void insertWorkitem(String sessionID, String processID, String objectID, String tableName, boolean started) throws ServerException;
}
