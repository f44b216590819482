package com.velmedex.server.ejb.publication;

import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Local;

/**
 * Read access to a publication's scope and to the documents that show a record.
 */
@Local
public interface PublicationLocal {

	ScopeResult[] getScope(String sessionID) throws ServerException;

	/** The documents that show the record id1/id2/id3/stringID, read through the given connection. */
	ListResult[] getDocumentToPreview(String sessionID, String panelStatementId, String id1, String id2, String id3,
			String stringID, String onlyActive, Connection conn) throws ServerException;
}
