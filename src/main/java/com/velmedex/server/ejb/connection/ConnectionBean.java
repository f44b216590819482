/*
 * Opens, checks and closes sessions, which are held in the static SESSIONS map keyed by session
 * id. A login builds a session for a dataset listed in the datasets settings, checks the password
 * against that dataset's users table, and only then registers the session. loginLocal registers a
 * session without any password check. The other methods find the session through
 * SessionInfo.requireNormalSession and then act on it: they remove it together with its temporary
 * directory, check its dataset, store user properties or list uploaded images.
 */
package com.velmedex.server.ejb.connection;

import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.exception.InvalidSessionException;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJB;
import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the open sessions in memory. A login is checked against the users table of its dataset.
 */
@Singleton
public class ConnectionBean implements ConnectionLocal {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionBean.class);

	/**
	 * The open sessions by id.
	 */
	static final Map<String, SessionInfo> SESSIONS = new ConcurrentHashMap<>();

	/**
	 * Supplies the dataset labels that open looks up.
	 */
	@EJB
	private InDesignServerSettings settings;

	@Override
	public SessionInfo login(String user, String password, String customerID, String role, String dataSetName, String workspaceName,
			String language, int clientType, boolean exclusive, String context) throws ServerException {
		// The session object is built before the password check, but register only puts it into
		// SESSIONS after the check passes.
		SessionInfo session = open(user, dataSetName);
		try (Connection conn = session.connect(null);
				PreparedStatement ps = conn.prepareStatement("SELECT password FROM users WHERE login = ?")) {
			ps.setString(1, user);
			try (ResultSet r = ps.executeQuery()) {
				// The stored value is compared with the MD5 of the UTF-8 password, with a null
				// password counted as "". A missing users row and a mismatch give the same code,
				// -10.
				if (!r.next() || !r.getString(1).equals(CASUtils.calculateMD5(CASUtils.ifnull(password, "").getBytes(StandardCharsets.UTF_8)))) {
					throw new ServerException(-10, this, "Login failed: wrong user or password for '" + user + "'.");
				}
			}
		} catch (SQLException e) {
			// Database failures give code -11, which is distinct from the -10 for wrong
			// credentials.
			throw new ServerException(-11, this, "Login failed: " + e.getMessage());
		}
		return register(session);
	}

	@Override
	public SessionInfo loginLocal(String user, String password, String customerID, String dataSetName, String role, boolean exclusive,
			String language, int clientType, String context) throws ServerException {
		// No password is checked here; only the dataset has to be known.
		return register(open(user, dataSetName));
	}

	private SessionInfo open(String user, String dataSetName) throws ServerException {
		// A dataset is known when the datasets settings hold a value for its name; a null name is
		// looked up as "".
		String label = settings.getPropertyValue("datasets", CASUtils.ifnull(dataSetName, ""), null);
		if (label == null) {
			throw new ServerException(-12, this, "Unknown dataset '" + dataSetName + "'.");
		}
		return new SessionInfo(user, dataSetName, label, settings);
	}

	/**
	 * A session whose id is already in SESSIONS replaces the earlier entry.
	 */
	private SessionInfo register(SessionInfo session) {
		SESSIONS.put(session.getSessionid(), session);
		LOGGER.info("Session " + session.getSessionid() + " opened for " + session.getLogin() + "@" + session.getDataSetName());
		return session;
	}

	@Override
	public void logout(String sessionID) throws ServerException {
		SessionInfo session = SessionInfo.requireNormalSession(sessionID, getClass().getName());
		// The session is removed first, so it can no longer be found while its files are being
		// deleted.
		SESSIONS.remove(session.getSessionid());
		CASUtils.deleteDirectory(new File(session.getTmpPath()), false);
		LOGGER.info("Session " + sessionID + " closed");
	}

	@Override
	public SessionInfo verifySession(String sessionID, String dataSetName, int clientType) throws ServerException {
		SessionInfo session = SessionInfo.requireNormalSession(sessionID, getClass().getName());
		// The dataset name must match exactly, because equals is case-sensitive. A session on
		// another dataset raises InvalidSessionException rather than a plain ServerException.
		if (!session.getDataSetName().equals(dataSetName)) {
			throw new InvalidSessionException(this, "Session " + sessionID + " does not work on dataset '" + dataSetName + "'.");
		}
		return session;
	}

	@Override
	public void ping(String sessionID) {
		// Ping never fails: an unknown or null session id only adds a note to the debug log.
		LOGGER.debug("ping " + sessionID + (SESSIONS.containsKey(CASUtils.ifnull(sessionID, "")) ? "" : " (no such session)"));
	}

	@Override
	public void setUserProperty(String sessionID, String key, String value) throws ServerException {
		SessionInfo.requireNormalSession(sessionID, getClass().getName()).getUserProperties().put(key, value);
	}

	@Override
	public File[] getUploadedImg(String sessionID) throws ServerException {
		// listFiles returns null, not an empty array, when there is no images folder under the
		// session's temporary path.
		return new File(SessionInfo.requireNormalSession(sessionID, getClass().getName()).getTmpPath(), "images").listFiles();
	}
}
