package com.velmedex.server.ejb.persistence;

import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Stateless;

/**
 * Bean of {@link CometPersistenceLocal}.
 */
@Stateless
public class CometPersistenceBean implements CometPersistenceLocal {

	@Override
	public Connection getEntityManager(String sessionID, String dataSetName) throws ServerException {
		throw new ServerException(-1, this, "CometPersistenceLocal.getEntityManager is not implemented yet");
	}
}
