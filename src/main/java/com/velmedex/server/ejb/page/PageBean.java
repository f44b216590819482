package com.velmedex.server.ejb.page;

import com.velmedex.server.ejb.repository.RepositoryBean;
import com.velmedex.server.ejb.repository.RepositoryLocal;
import com.velmedex.server.exception.ServerException;

import javax.activation.DataHandler;
import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Implements {@link PageLocal} by the commands of the InDesign Server instance that has the document open. Pages are
 * counted from 0.
 */
@Stateless
public class PageBean implements PageLocal {

	@EJB
	private RepositoryLocal repository;

	/** A JPEG of the page; its size is the page size (points) at the resolution (dpi). */
	@Override
	public DataHandler getPreview(String sessionID, String documentID, int page, double resolution, String options)
			throws ServerException {
		byte[] jpeg = repository.sendForFile(sessionID, documentID, "preview", "page", String.valueOf(page), "resolution",
				String.valueOf(resolution), "options", options);
		return RepositoryBean.toDataHandler(jpeg, "image/jpeg", "page" + page + ".jpg");
	}

	@Override
	public String getPlaceholders(String sessionID, String documentID, int page, boolean evaluateSyncState, String options)
			throws ServerException {
		return repository.send(sessionID, documentID, "placeholders", "page", String.valueOf(page), "syncstate",
				String.valueOf(evaluateSyncState), "options", options);
	}

	@Override
	public String getCometGroups(String sessionID, String documentID, int page, String options) throws ServerException {
		return repository.send(sessionID, documentID, "groups", "page", String.valueOf(page), "options", options);
	}
}
