package com.velmedex.server.ejb.cometConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Singleton;

/**
 * Implements {@link CometConfigLocal}; keeps a cache of previews that cleanPreviewsCache empties.
 */
@Singleton
public class CometConfigBean implements CometConfigLocal {

	/** Previews by key; shared by all callers and emptied by cleanPreviewsCache. */
	private static final Map<String, byte[]> PREVIEWS = new ConcurrentHashMap<>();

	/**
	 * Empties the cache of previews.
	 */
	public static void cleanPreviewsCache() {
		PREVIEWS.clear();
	}
}
