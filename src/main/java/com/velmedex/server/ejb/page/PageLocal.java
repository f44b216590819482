/*
 * Page-level calls on an open document; each takes the session, the document, a page counted from
 * 0 and an options string that is passed on unchanged.
 */
package com.velmedex.server.ejb.page;

import com.velmedex.server.exception.ServerException;

import javax.activation.DataHandler;
import javax.ejb.Local;

/**
 * The pages of a document: previews, placeholders and comet groups.
 */
@Local
public interface PageLocal {

	/**
	 * Returns a JPEG of the page.
	 */
	DataHandler getPreview(String sessionID, String documentID, int page, double resolution, String options)
			throws ServerException;

	String getPlaceholders(String sessionID, String documentID, int page, boolean evaluateSyncState, String options)
			throws ServerException;

	String getCometGroups(String sessionID, String documentID, int page, String options) throws ServerException;
}
