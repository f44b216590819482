package com.velmedex.server.ejb.spread;

import com.velmedex.server.ejb.repository.RepositoryBean;
import com.velmedex.server.ejb.repository.RepositoryLocal;
import com.velmedex.server.exception.ServerException;

import javax.activation.DataHandler;
import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Implements {@link SpreadLocal} by the commands of the InDesign Server instance that has the document open. Spreads
 * are counted from 0.
 */
@Stateless
public class SpreadBean implements SpreadLocal {

	@EJB
	private RepositoryLocal repository;

	/** A JPEG of the spread's pages side by side, at the resolution (dpi). */
	@Override
	public DataHandler getPreview(String sessionID, String documentID, int spread, double resolution, String options)
			throws ServerException {
		byte[] jpeg = repository.sendForFile(sessionID, documentID, "preview", "spread", String.valueOf(spread), "resolution",
				String.valueOf(resolution), "options", options);
		return RepositoryBean.toDataHandler(jpeg, "image/jpeg", "spread" + spread + ".jpg");
	}

	@Override
	public String getElements(String sessionID, String documentID, int spread, String options) throws ServerException {
		return repository.send(sessionID, documentID, "elements", "spread", String.valueOf(spread), "options", options);
	}
}
