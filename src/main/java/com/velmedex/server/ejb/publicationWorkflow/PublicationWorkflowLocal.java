package com.velmedex.server.ejb.publicationWorkflow;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * The workflow status of the objects of a publication.
 */
@Local
public interface PublicationWorkflowLocal {

	StatusObjectList[] getStatusListOfObject(String sessionID, String keynameOfEntity, String keyname) throws ServerException;

	/** @return the id of the status record */
	String setStatusOfObject(String sessionID, String keynameOfEntity, String statusID, String objectID, String publicationID)
			throws ServerException;

	StatusObjectList getStatusOfObject(String sessionID, String keynameOfEntity, String keyname, String objectID,
			String publicationID) throws ServerException;
}
