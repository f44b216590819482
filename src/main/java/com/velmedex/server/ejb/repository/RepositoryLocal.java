package com.velmedex.server.ejb.repository;

import com.velmedex.server.ejb.document.DocumentInfo;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * The registry of the documents.
 */
@Local
public interface RepositoryLocal {

	DocumentInfo[] getOpenedDocuments();

	DocumentInfo getDocumentInfo(String sessionID, String documentID) throws ServerException;
}
