package com.velmedex.server.ejb.cometData;

import com.velmedex.server.entities.cometStandard.PucDocument;
import com.velmedex.server.entities.cometStandard.PucFile;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Local;

/**
 * Reads and writes the standard tables of a dataset (puc_file, puc_document).
 * A Connection parameter is an open connection of the session's dataset to work in, or null to open one.
 */
@Local
public interface CometDataLocal {

	PucFile[] getPucFiles(String sessionID, String id, String filename, String documentID) throws ServerException;

	PucDocument[] getPucDocuments(String sessionID, String documentID, String label, String publicationID)
			throws ServerException;

	void insertUpdatePucFile(String sessionID, String id, String label, String description, String filename,
			String filepath, String masterfilename, String masterfilepath, String filetype, String foreignsystemkey,
			String documentID, Connection connection) throws ServerException;

	/** Sets one column of a puc_document row. */
	void updatePucDocument(String sessionID, String documentID, String fieldName, String value, Connection connection)
			throws ServerException;
}
