package com.velmedex.cas.server;

import javax.ejb.Stateless;

/**
 * Implements {@link CometServer}.
 */
@Stateless
public class CometServerBean implements CometServer {

	@Override
	public Result getMenu(String sessionID, String moduleName) {
		throw new UnsupportedOperationException("CometServer.getMenu is not implemented yet");
	}

	@Override
	public Result execDMLSQL(String sessionID, String sql, String operationType) {
		throw new UnsupportedOperationException("CometServer.execDMLSQL is not implemented yet");
	}

	@Override
	public Result getSQLResultsAsXML(String sessionID, String sql, String operationType) {
		throw new UnsupportedOperationException("CometServer.getSQLResultsAsXML is not implemented yet");
	}
}
