package com.velmedex.server.ejb.repository;

import com.velmedex.server.ejb.document.DocumentInfo;
import com.velmedex.server.exception.ServerException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Singleton;

/**
 * Keeps the registered documents by id.
 */
@Singleton
public class RepositoryBean implements RepositoryLocal {

	private final Map<String, DocumentInfo> documents = new ConcurrentHashMap<>();

	@Override
	public DocumentInfo[] getOpenedDocuments() {
		return documents.values().stream().filter(d -> d.getServerInstance() != null).toArray(DocumentInfo[]::new);
	}

	@Override
	public DocumentInfo getDocumentInfo(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "RepositoryLocal.getDocumentInfo is not implemented yet");
	}
}
