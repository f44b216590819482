package com.velmedex.server.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory cache of previews (scaled images) by name, shared by the whole server. An entry is only valid for
 * the update stamp it was stored with; the least recently used entries go when the cache grows too big.
 */
public class FileCache {

	private static final long MAX_CACHE_SIZE = 64L * 1024 * 1024;

	private static final FileCache INSTANCE = new FileCache();

	private final Map<String, CacheEntry> entries = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true);

	private long cacheSize;

	private FileCache() {
	}

	public static FileCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores an entry under a name, replacing the one stored before.
	 */
	public synchronized void put(String key, CacheEntry entry) {
		if (key == null || entry == null) {
			return;
		}
		remove(key);
		entries.put(key, entry);
		cacheSize += entry.getContentSize();
		Iterator<CacheEntry> it = entries.values().iterator();
		while (cacheSize > MAX_CACHE_SIZE && it.hasNext()) {
			CacheEntry eldest = it.next();
			if (eldest == entry) {
				break;
			}
			cacheSize -= eldest.getContentSize();
			it.remove();
		}
	}

	/**
	 * @param key the name the entry was stored under
	 * @param lastUpdated the update stamp the caller needs; an entry stored with another one is dropped
	 * @return the entry, marked as used now, or null
	 */
	public synchronized CacheEntry get(String key, String lastUpdated) {
		CacheEntry entry = key == null ? null : entries.get(key);
		if (entry == null) {
			return null;
		}
		if (lastUpdated != null && !lastUpdated.equals(entry.getLastUpdated())) {
			remove(key);
			return null;
		}
		entry.setLastUsed(System.currentTimeMillis());
		return entry;
	}

	/**
	 * @return the number of bytes held by all entries
	 */
	public synchronized long getCacheSize() {
		return cacheSize;
	}

	private void remove(String key) {
		CacheEntry old = entries.remove(key);
		if (old != null) {
			cacheSize -= old.getContentSize();
		}
	}
}
