package com.velmedex.server.ejb.publication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the publication, document and spread lists, shared by all sessions. The planning beans read the
 * lists through it and empty it when they change the planning data; changes made by other means (SQL sent by
 * a client) show once clearCache has run.
 */
public final class ListCache {

	/** Lists by key; emptied by clearCache. */
	private static final Map<String, ListResult[]> LISTS = new ConcurrentHashMap<>();

	private ListCache() {
	}

	/**
	 * @param key the dataset, the list and its arguments
	 * @return the cached list, or null
	 */
	public static ListResult[] get(String key) {
		return LISTS.get(key);
	}

	public static void put(String key, ListResult[] list) {
		LISTS.put(key, list);
	}

	/**
	 * Empties the cache, so that the next request reads the lists from the database again.
	 */
	public static void clearCache() {
		LISTS.clear();
	}
}
