/*
 * Keeps one usage record per instance in a static concurrent map; computeIfAbsent creates it on
 * the first request, so concurrent first callers get the same record.
 */
package com.velmedex.server.ejb.indesignserver.statistics;

import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Usage statistics of the InDesign Server instances.
 */
public class InDesignServerStatistics {

	private static final Map<InDesignServerInstance, InstanceUsageInfo> USAGE = new ConcurrentHashMap<>();

	private InDesignServerStatistics() {
	}

	public static InstanceUsageInfo getInstanceInfo(InDesignServerInstance instance) {
		return USAGE.computeIfAbsent(instance, i -> new InstanceUsageInfo());
	}
}
