package com.velmedex.cas.server.importmodule;

import com.velmedex.cas.server.Result;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Local business interface of the part import: tree lists and keynames of an import.
 */
@Local
public interface partImportLocal {

	/** Tree list of an import, as a Result. */
	Result getListForTree(String sessionID, String panelstatmentID, String id1, String id2, String id3, String stringID, String filterID, String dbName, String importID) throws ServerException;

	/** Keynames of a profile's nodes of the given type ("all" for every type). */
	String[] getKeynames(String sessionID, String profileID, String nodeType) throws ServerException;
}
