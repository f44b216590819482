package com.velmedex.server.ejb.spread;

import com.velmedex.server.exception.ServerException;

import javax.activation.DataHandler;
import javax.ejb.Stateless;

/**
 * Implements {@link SpreadLocal}.
 */
@Stateless
public class SpreadBean implements SpreadLocal {

	@Override
	public DataHandler getPreview(String sessionID, String documentID, int spread, double resolution, String options)
			throws ServerException {
		throw new ServerException(-1, this, "SpreadLocal.getPreview is not implemented yet");
	}

	@Override
	public String getElements(String sessionID, String documentID, int spread, String options) throws ServerException {
		throw new ServerException(-1, this, "SpreadLocal.getElements is not implemented yet");
	}
}
