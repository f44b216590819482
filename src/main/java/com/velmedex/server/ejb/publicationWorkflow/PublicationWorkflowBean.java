package com.velmedex.server.ejb.publicationWorkflow;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Stateless;

/**
 * Implements {@link PublicationWorkflowLocal}.
 */
@Stateless
public class PublicationWorkflowBean implements PublicationWorkflowLocal {

	@Override
	public StatusObjectList[] getStatusListOfObject(String sessionID, String keynameOfEntity, String keyname)
			throws ServerException {
		throw new ServerException(-1, this, "PublicationWorkflowLocal.getStatusListOfObject is not implemented yet");
	}

	@Override
	public String setStatusOfObject(String sessionID, String keynameOfEntity, String statusID, String objectID,
			String publicationID) throws ServerException {
		throw new ServerException(-1, this, "PublicationWorkflowLocal.setStatusOfObject is not implemented yet");
	}

	@Override
	public StatusObjectList getStatusOfObject(String sessionID, String keynameOfEntity, String keyname, String objectID,
			String publicationID) throws ServerException {
		throw new ServerException(-1, this, "PublicationWorkflowLocal.getStatusOfObject is not implemented yet");
	}
}
