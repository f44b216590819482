package com.velmedex.server.ejb.publication;

import com.velmedex.server.cache.CacheEntry;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * The publication database: registration of document files, their ids and paths, and the stored spread previews.
 */
@Local
public interface PublicationsDBLocal {

	/** The id of the puc_file row registered for the given document (file name). */
	String getPucFileIdByFilename_WORKAROUND(String sessionID, String documentID) throws ServerException;

	/**
	 * Registers a document file (isMaster "1" for a master document, "0" otherwise) and gives its new id, or "-1".
	 * With a masterDocumentID and no file at documentPath (relative to the document root), the master's file is
	 * copied there first; "-1" when it cannot be.
	 */
	String registerInPublicationsDatabase(String sessionID, String documentPath, String publicationID, String masterDocumentID,
			String isMaster, String masterPath, String masterFileName, String originalDocumentID, String documentName,
			String description, String physicalFileName, boolean overwrite) throws ServerException;

	CacheEntry getSpreadPreview4FileDownload(String sessionID, String spreadID, String documentID, boolean highResolution,
			String fileName, boolean withPageTemplate, boolean withDlPlanning) throws ServerException;

	String getPublicationPath(String sessionID, String publicationID) throws ServerException;
}
