package com.velmedex.server.ejb.persistence;

import com.velmedex.cas.server.Result;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.exception.InvalidSessionException;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;

/**
 * Bean of {@link CometPersistenceLocal}: one open connection per session and dataset, handed out again on every call
 * and closed once its session has ended (callers do not close it).
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class CometPersistenceBean implements CometPersistenceLocal {

	/** the connections by session id and dataset name */
	private final Map<String, Connection> connections = new ConcurrentHashMap<>();

	/**
	 * @param dataSetName the dataset, null or "" for the session's own
	 */
	@Override
	public Connection getEntityManager(String sessionID, String dataSetName) throws ServerException {
		SessionInfo session = SessionInfo.requireNormalSession(sessionID, getClass().getName());
		closeEnded();
		String name = CASUtils.ifnull(dataSetName, "").isEmpty() ? session.getDataSetName() : dataSetName;
		String key = sessionID + "\n" + name;
		synchronized (connections) {
			Connection conn = connections.get(key);
			try {
				if (conn != null && !conn.isClosed()) {
					return conn;
				}
			} catch (SQLException e) {
				// a broken connection is replaced below
			}
			Result result = new Result();
			conn = session.getConn(result, name);
			if (conn == null) {
				throw new ServerException(result.resultCode, this, result.errorMessage);
			}
			connections.put(key, conn);
			return conn;
		}
	}

	/** Closes the connections of sessions that have ended. */
	private void closeEnded() {
		for (Map.Entry<String, Connection> e : connections.entrySet()) {
			try {
				SessionInfo.requireNormalSession(e.getKey().substring(0, e.getKey().indexOf('\n')), getClass().getName());
			} catch (InvalidSessionException ended) {
				if (connections.remove(e.getKey(), e.getValue())) {
					try {
						e.getValue().close();
					} catch (SQLException ignored) {
						// closed anyway
					}
				}
			}
		}
	}
}
