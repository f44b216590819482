package com.velmedex.cas.server;

import javax.ejb.Local;

/**
 * The server's general operations: the menu of a module and SQL sent by the clients.
 */
@Local
public interface CometServer {

	Result getMenu(String sessionID, String moduleName);

	Result execDMLSQL(String sessionID, String sql, String operationType);

	Result getSQLResultsAsXML(String sessionID, String sql, String operationType);
}
