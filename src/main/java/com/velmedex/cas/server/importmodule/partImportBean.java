package com.velmedex.cas.server.importmodule;

import com.velmedex.cas.server.Result;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Stateless;

/**
 * Part import bean (implements partImportLocal).
 */
@Stateless
public class partImportBean implements partImportLocal {

	@Override
	public Result getListForTree(String sessionID, String panelstatmentID, String id1, String id2, String id3, String stringID, String filterID, String dbName, String importID) throws ServerException {
		throw new ServerException(-1, this, "partImportLocal.getListForTree is not implemented yet");
	}

	@Override
	public String[] getKeynames(String sessionID, String profileID, String nodeType) throws ServerException {
		throw new ServerException(-1, this, "partImportLocal.getKeynames is not implemented yet");
	}
}
