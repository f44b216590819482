package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Stateless;

/**
 * Bean of {@link NewWorkflowLocal}.
 */
@Stateless
public class NewWorkflowBean implements NewWorkflowLocal {

	@Override
	public void addWfmProcessToDocument(String sessionID, String processID, String documentID, boolean startNow)
			throws ServerException {
		throw new ServerException(-1, this, "NewWorkflowLocal.addWfmProcessToDocument is not implemented yet");
	}
}
