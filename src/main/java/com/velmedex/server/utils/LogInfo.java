package com.velmedex.server.utils;

import com.velmedex.server.entities.stagingarea.result.ImportLogFromFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The log of one import run, kept in memory under the run's id (the Download servlet's CSV reads it).
 */
public class LogInfo {

	/** The logs of the import runs, by id. */
	private static final Map<String, LogInfo> LOGS = new ConcurrentHashMap<>();

	private final List<ImportLogFromFile> logs = new ArrayList<>();

	/**
	 * A new, empty log kept under the given id.
	 */
	public static LogInfo open(String id) {
		LogInfo info = new LogInfo();
		LOGS.put(id, info);
		return info;
	}

	/**
	 * The log kept under the given id, or null when there is none.
	 */
	public static LogInfo get(String id) {
		return id == null ? null : LOGS.get(id);
	}

	/**
	 * Adds an entry, numbered from 1 and stamped with the current time.
	 */
	public synchronized void add(String logData, String logType) {
		logs.add(new ImportLogFromFile(logs.size() + 1, logData, CASUtils.getFormattedActualDate(false), logType));
	}

	/**
	 * The last rows entries of this log, or all of them when rows is negative.
	 */
	public synchronized ImportLogFromFile[] getLogs(int rows) {
		int from = rows < 0 ? 0 : Math.max(0, logs.size() - rows);
		return logs.subList(from, logs.size()).toArray(new ImportLogFromFile[0]);
	}
}
