package com.velmedex.server.ejb.publication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the publication, document and spread lists, shared by all sessions.
 */
public final class ListCache {

	/** Lists by key; emptied by clearCache. */
	private static final Map<String, ListResult[]> LISTS = new ConcurrentHashMap<>();

	private ListCache() {
	}

	/**
	 * Empties the cache, so that the next request reads the lists from the database again.
	 */
	public static void clearCache() {
		LISTS.clear();
	}
}
