package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Stateless;

/**
 * Bean of {@link WorkflowLocal}.
 */
@Stateless
public class WorkflowBean implements WorkflowLocal {

	@Override
	public void insertUpdateWfmStatusOfObject(String sessionID, String objectID, String statusID, String tableName,
			Connection connection, boolean commit) throws ServerException {
		throw new ServerException(-1, this, "WorkflowLocal.insertUpdateWfmStatusOfObject is not implemented yet");
	}
}
