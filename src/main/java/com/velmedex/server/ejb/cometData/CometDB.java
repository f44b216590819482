package com.velmedex.server.ejb.cometData;

import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

/**
 * The connection of the data beans: the one a caller hands over, or a new one to the session's dataset.
 */
public final class CometDB {

	private CometDB() {
	}

	/**
	 * @param connection the caller's connection, or null
	 * @return null when the caller gave a connection (it stays the caller's), otherwise a new connection to the
	 *         session's dataset that the bean closes
	 * @throws ServerException for an unknown session or a dataset that cannot be opened
	 */
	public static Connection openUnless(Connection connection, String sessionID, Object source) throws ServerException {
		SessionInfo session = SessionInfo.requireNormalSession(sessionID, source.getClass().getName());
		return connection != null ? null : session.connect(null);
	}
}
