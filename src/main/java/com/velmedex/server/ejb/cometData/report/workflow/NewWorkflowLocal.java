/*
 * Declares how a workflow process is started for an object; NewWorkflowBean adds the process's
 * work item to a puc_document row.
 */
package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Starts workflow processes for objects.
 */
@Local
public interface NewWorkflowLocal {

	void addWfmProcessToDocument(String sessionID, String processID, String documentID, boolean startNow)
			throws ServerException;
}
