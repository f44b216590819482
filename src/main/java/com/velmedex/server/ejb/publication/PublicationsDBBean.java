package com.velmedex.server.ejb.publication;

import com.velmedex.server.cache.CacheEntry;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Stateless;

/**
 * Implements {@link PublicationsDBLocal}; also reads a stored spread preview for callers that hold a connection.
 */
@Stateless
public class PublicationsDBBean implements PublicationsDBLocal {

	/**
	 * The stored preview of a spread, read through the given connection of the session's dataset.
	 *
	 * @return the preview, or null when none is stored
	 */
	public static CacheEntry getSpreadPreview(String spreadID, String documentID, Connection conn, boolean useCache,
			boolean highResolution, String fileName, boolean withPageTemplate) throws ServerException {
		throw new ServerException(-1, "PublicationsDBBean", "PublicationsDBBean.getSpreadPreview is not implemented yet");
	}

	@Override
	public String getPucFileIdByFilename_WORKAROUND(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "PublicationsDBLocal.getPucFileIdByFilename_WORKAROUND is not implemented yet");
	}

	@Override
	public String registerInPublicationsDatabase(String sessionID, String documentPath, String publicationID,
			String masterDocumentID, String isMaster, String masterPath, String masterFileName, String originalDocumentID,
			String documentName, String description, String physicalFileName, boolean overwrite) throws ServerException {
		throw new ServerException(-1, this, "PublicationsDBLocal.registerInPublicationsDatabase is not implemented yet");
	}

	@Override
	public CacheEntry getSpreadPreview4FileDownload(String sessionID, String spreadID, String documentID,
			boolean highResolution, String fileName, boolean withPageTemplate, boolean withDlPlanning) throws ServerException {
		throw new ServerException(-1, this, "PublicationsDBLocal.getSpreadPreview4FileDownload is not implemented yet");
	}

	@Override
	public String getPublicationPath(String sessionID, String publicationID) throws ServerException {
		throw new ServerException(-1, this, "PublicationsDBLocal.getPublicationPath is not implemented yet");
	}
}
