package com.velmedex.server.ejb.cometgroup;

import com.velmedex.server.ejb.indesignserver.Comet;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Stateless;

/**
 * Implements {@link CometGroupLocal}.
 */
@Stateless
public class CometGroupBean implements CometGroupLocal {

	@Override
	public void deleteGroup(String sessionID, String documentID, int groupUID, Comet.ReorganizeLevel level, String options)
			throws ServerException {
		throw new ServerException(-1, this, "CometGroupLocal.deleteGroup is not implemented yet");
	}
}
