package com.velmedex.server.ejb.connection;

import com.velmedex.cas.server.Result;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.exception.InvalidSessionException;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An open session: the login, its dataset, a tmp folder, user properties and the whiteboard document.
 */
public class SessionInfo {

	/**
	 * Datasets whose schema has been run in this server.
	 */
	private static final Set<String> PREPARED = Collections.synchronizedSet(new HashSet<>());

	private final String sessionid = UUID.randomUUID().toString();
	private final String login;
	private final String dataSetName;
	private final String dataSetLabel;
	private final String tmpPath;
	private final String datasetPath;
	private final InDesignServerSettings settings;
	private final Map<String, String> userProperties = new ConcurrentHashMap<>();
	private String whiteboardDocumentID;
	private String clientIP;
	private String browserID;

	SessionInfo(String login, String dataSetName, String dataSetLabel, InDesignServerSettings settings) {
		this.login = login;
		this.dataSetName = dataSetName;
		this.dataSetLabel = dataSetLabel;
		this.settings = settings;
		this.tmpPath = settings.getTmpPath() + File.separator + sessionid;
		this.datasetPath = settings.getDocumentRootPath() + File.separator + "datasets" + File.separator + dataSetName;
	}

	/**
	 * @return the open session with that id
	 * @throws InvalidSessionException when there is none
	 */
	public static SessionInfo requireNormalSession(String sessionID, String callerClassName) throws InvalidSessionException {
		SessionInfo session = ConnectionBean.SESSIONS.get(CASUtils.ifnull(sessionID, ""));
		if (session == null) {
			throw new InvalidSessionException(callerClassName, "Invalid session '" + sessionID + "'.");
		}
		return session;
	}

	/**
	 * @return a new session of the same login and dataset, with an id of its own
	 */
	public SessionInfo getNewChildSession() {
		SessionInfo child = new SessionInfo(login, dataSetName, dataSetLabel, settings);
		ConnectionBean.SESSIONS.put(child.sessionid, child);
		return child;
	}

	/**
	 * @param result takes the error when the dataset cannot be opened, may be null
	 * @param dataSetName the dataset to open, null for the session's own
	 * @return a new connection to the dataset, or null when it cannot be opened
	 */
	public Connection getConn(Result result, String dataSetName) {
		try {
			return connect(dataSetName);
		} catch (ServerException e) {
			if (result != null) {
				result.resultCode = e.getErrorCode();
				result.errorMessage = e.getLocalizedMessage();
			}
			return null;
		}
	}

	/**
	 * @param dataSetName the dataset to open, null for the session's own
	 * @return a new connection to the dataset; the schema is run on the first use of a dataset
	 */
	public Connection connect(String dataSetName) throws ServerException {
		return connectPath(dataSetName == null ? datasetPath : datasetPath.substring(0, datasetPath.length() - this.dataSetName.length()) + dataSetName);
	}

	private Connection connectPath(String path) throws ServerException {
		try {
			Class.forName("org.h2.Driver");
			Connection conn = DriverManager.getConnection("jdbc:h2:" + path);
			if (PREPARED.add(path)) {
				try (InputStream in = SessionInfo.class.getResourceAsStream("/schema.sql"); Statement st = conn.createStatement()) {
					for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n")) {
						if (!sql.trim().isEmpty()) {
							st.execute(sql);
						}
					}
				}
			}
			return conn;
		} catch (ClassNotFoundException | SQLException | IOException e) {
			PREPARED.remove(path);
			throw new ServerException(-20, this, "Unable to open dataset " + path + ": " + e.getMessage());
		}
	}

	public String getTmpPath() {
		new File(tmpPath).mkdirs();
		return tmpPath;
	}

	public String getSessionid() {
		return sessionid;
	}

	public String getLogin() {
		return login;
	}

	public String getDataSetName() {
		return dataSetName;
	}

	public String getDataSetLabel() {
		return dataSetLabel;
	}

	public Map<String, String> getUserProperties() {
		return userProperties;
	}

	public void setWhiteboardDocumentID(String whiteboardDocumentID) {
		this.whiteboardDocumentID = whiteboardDocumentID;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public void setBrowserID(String browserID) {
		this.browserID = browserID;
	}
}
