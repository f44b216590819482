package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.exception.ServerException;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Bean of {@link NewWorkflowLocal}.
 */
@Stateless
public class NewWorkflowBean implements NewWorkflowLocal {

	@EJB
	private WfmWorkitemLocal workitems;

	/**
	 * Adds the work item of the process to the document (puc_document), started only when startNow is true.
	 * @throws ServerException when the process or the document does not exist
	 */
	@Override
	public void addWfmProcessToDocument(String sessionID, String processID, String documentID, boolean startNow)
			throws ServerException {
		workitems.insertWorkitem(sessionID, processID, documentID, "puc_document", startNow);
	}
}
