package com.velmedex.server.ejb.persistence;

/**
 * Persistence constants.
 */
public class PersistenceConstants {

	/**
	 * Query hint that makes a read bypass the cache and refresh the entities.
	 */
	public static final String JPA_REFRESH = "javax.persistence.cache.retrieveMode=BYPASS";

	private PersistenceConstants() {
	}
}
