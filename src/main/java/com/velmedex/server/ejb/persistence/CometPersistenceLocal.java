package com.velmedex.server.ejb.persistence;

import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Local;

/**
 * Access to the storage of a dataset for beans that write several rows in one unit of work.
 */
@Local
public interface CometPersistenceLocal {

	/** An open connection to the dataset, to hand to the data beans' methods that take one. */
	Connection getEntityManager(String sessionID, String dataSetName) throws ServerException;
}
