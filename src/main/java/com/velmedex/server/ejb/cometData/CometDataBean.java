package com.velmedex.server.ejb.cometData;

import com.velmedex.server.entities.cometStandard.PucDocument;
import com.velmedex.server.entities.cometStandard.PucFile;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Stateless;

/**
 * Bean of {@link CometDataLocal}: the standard tables of a dataset.
 */
@Stateless
public class CometDataBean implements CometDataLocal {

	@Override
	public PucFile[] getPucFiles(String sessionID, String id, String filename, String documentID) throws ServerException {
		throw new ServerException(-1, this, "CometDataLocal.getPucFiles is not implemented yet");
	}

	@Override
	public PucDocument[] getPucDocuments(String sessionID, String documentID, String label, String publicationID)
			throws ServerException {
		throw new ServerException(-1, this, "CometDataLocal.getPucDocuments is not implemented yet");
	}

	@Override
	public void insertUpdatePucFile(String sessionID, String id, String label, String description, String filename,
			String filepath, String masterfilename, String masterfilepath, String filetype, String foreignsystemkey,
			String documentID, Connection connection) throws ServerException {
		throw new ServerException(-1, this, "CometDataLocal.insertUpdatePucFile is not implemented yet");
	}

	@Override
	public void updatePucDocument(String sessionID, String documentID, String fieldName, String value,
			Connection connection) throws ServerException {
		throw new ServerException(-1, this, "CometDataLocal.updatePucDocument is not implemented yet");
	}
}
