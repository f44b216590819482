package com.velmedex.server.utils;

import com.velmedex.server.entities.stagingarea.result.ImportLogFromFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The log of one import, kept in memory under its id.
 */
public class LogInfo {

	/** The logs of the imports, by id. */
	private static final Map<String, LogInfo> LOGS = new ConcurrentHashMap<>();

	private final List<ImportLogFromFile> logs = new ArrayList<>();

	/**
	 * The log kept under the given id, or null when there is none.
	 */
	public static LogInfo get(String id) {
		return id == null ? null : LOGS.get(id);
	}

	/**
	 * The last rows entries of this log, or all of them when rows is negative.
	 */
	public synchronized ImportLogFromFile[] getLogs(int rows) {
		int from = rows < 0 ? 0 : Math.max(0, logs.size() - rows);
		return logs.subList(from, logs.size()).toArray(new ImportLogFromFile[0]);
	}
}
