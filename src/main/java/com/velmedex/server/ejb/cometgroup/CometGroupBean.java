package com.velmedex.server.ejb.cometgroup;

import com.velmedex.server.ejb.indesignserver.Comet;
import com.velmedex.server.ejb.repository.RepositoryLocal;
import com.velmedex.server.exception.ServerException;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Implements {@link CometGroupLocal} by the commands of the InDesign Server instance that has the document open.
 */
@Stateless
public class CometGroupBean implements CometGroupLocal {

	@EJB
	private RepositoryLocal repository;

	/** Deletes the frames of the group; a ServerException when the document has no such group. */
	@Override
	public void deleteGroup(String sessionID, String documentID, int groupUID, Comet.ReorganizeLevel level, String options)
			throws ServerException {
		repository.send(sessionID, documentID, "deletegroup", "uid", String.valueOf(groupUID), "reorganize",
				String.valueOf(level), "options", options);
	}
}
