package com.velmedex.server.ejb.publication;

import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Stateless;

/**
 * Implements {@link PublicationLocal}.
 */
@Stateless
public class PublicationBean implements PublicationLocal {

	@Override
	public ScopeResult[] getScope(String sessionID) throws ServerException {
		throw new ServerException(-1, this, "PublicationLocal.getScope is not implemented yet");
	}

	@Override
	public ListResult[] getDocumentToPreview(String sessionID, String panelStatementId, String id1, String id2, String id3,
			String stringID, String onlyActive, Connection conn) throws ServerException {
		throw new ServerException(-1, this, "PublicationLocal.getDocumentToPreview is not implemented yet");
	}
}
