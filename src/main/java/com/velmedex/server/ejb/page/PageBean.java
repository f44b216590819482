package com.velmedex.server.ejb.page;

import com.velmedex.server.exception.ServerException;

import javax.activation.DataHandler;
import javax.ejb.Stateless;

/**
 * Implements {@link PageLocal}.
 */
@Stateless
public class PageBean implements PageLocal {

	@Override
	public DataHandler getPreview(String sessionID, String documentID, int page, double resolution, String options)
			throws ServerException {
		throw new ServerException(-1, this, "PageLocal.getPreview is not implemented yet");
	}

	@Override
	public String getPlaceholders(String sessionID, String documentID, int page, boolean evaluateSyncState, String options)
			throws ServerException {
		throw new ServerException(-1, this, "PageLocal.getPlaceholders is not implemented yet");
	}

	@Override
	public String getCometGroups(String sessionID, String documentID, int page, String options) throws ServerException {
		throw new ServerException(-1, this, "PageLocal.getCometGroups is not implemented yet");
	}
}
