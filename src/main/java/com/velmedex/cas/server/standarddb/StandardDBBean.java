package com.velmedex.cas.server.standarddb;

import com.velmedex.cas.server.Result;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Singleton;

/**
 * Standard database bean (implements StandardDBLocal); keeps a cache that clearCache empties.
 */
@Singleton
public class StandardDBBean implements StandardDBLocal {

	/** Results cached by key; shared by all callers and emptied by clearCache. */
	private static final Map<String, Result> CACHE = new ConcurrentHashMap<>();

	/**
	 * Empties the cache of the standard database.
	 */
	public static void clearCache() {
		CACHE.clear();
	}

	@Override
	public Result insertSelectedItem(String sessionID, String selectionID, String id1, String id2, String id3, String stringID, String sort, String templateID) {
		throw new UnsupportedOperationException("StandardDBLocal.insertSelectedItem is not implemented yet");
	}

	@Override
	public Result getAllFindStatments(String sessionID, String classID) {
		throw new UnsupportedOperationException("StandardDBLocal.getAllFindStatments is not implemented yet");
	}

	@Override
	public Result getTemplates(String sessionID, String firstEntryLabel, String withPreviews, String search) {
		throw new UnsupportedOperationException("StandardDBLocal.getTemplates is not implemented yet");
	}

	@Override
	public Result getPageTemplates(String sessionID, String firstEntryLabel, String withPreviews, String search) {
		throw new UnsupportedOperationException("StandardDBLocal.getPageTemplates is not implemented yet");
	}

	@Override
	public Result getGrids(String sessionID, String firstEntryLabel, String withPreviews, String search) {
		throw new UnsupportedOperationException("StandardDBLocal.getGrids is not implemented yet");
	}

	@Override
	public Result getPlaceholderName(String sessionID, String placeholderID) {
		throw new UnsupportedOperationException("StandardDBLocal.getPlaceholderName is not implemented yet");
	}

	@Override
	public Result compareStructures(String sessionID, String sessionID2, String panelstatmentID, String id1, String id2, String id3, String stringID, String label, String id1_2, String id2_2, String id3_2, String label_2, String imageUrl) {
		throw new UnsupportedOperationException("StandardDBLocal.compareStructures is not implemented yet");
	}
}
