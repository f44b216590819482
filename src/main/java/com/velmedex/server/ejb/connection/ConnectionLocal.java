package com.velmedex.server.ejb.connection;

import com.velmedex.server.exception.ServerException;

import java.io.File;

import javax.ejb.Local;

/**
 * Sessions: login against a dataset, logout and the session's own data.
 */
@Local
public interface ConnectionLocal {

	SessionInfo login(String user, String password, String customerID, String role, String dataSetName, String workspaceName,
			String language, int clientType, boolean exclusive, String context) throws ServerException;

	/**
	 * Login from inside the server: the caller is trusted, the password is not checked.
	 */
	SessionInfo loginLocal(String user, String password, String customerID, String dataSetName, String role, boolean exclusive,
			String language, int clientType, String context) throws ServerException;

	void logout(String sessionID) throws ServerException;

	/**
	 * @return the session, when it is open and works on the given dataset
	 */
	SessionInfo verifySession(String sessionID, String dataSetName, int clientType) throws ServerException;

	void ping(String sessionID);

	void setUserProperty(String sessionID, String key, String value) throws ServerException;

	/**
	 * @return the images uploaded into the session's images folder
	 */
	File[] getUploadedImg(String sessionID) throws ServerException;
}
