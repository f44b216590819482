/*
 * Polls every instance of the pool on one daemon thread: each pass calls check on the instances in
 * list order, the first pass starts at once and each later one starts ten seconds after the
 * previous pass ends.
 */
package com.velmedex.server.ejb.indesignserver.proxy;

import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks every ten seconds which instances run.
 */
public class InDesignServerInstanceObserver {

	/**
	 * Becomes true only after a full pass, so it means every instance was checked at least once
	 * since start was called.
	 */
	private static volatile boolean initialized = false;

	private static ScheduledExecutorService timer;

	private InDesignServerInstanceObserver() {
	}

	public static boolean isInitialized() {
		return initialized;
	}

	static synchronized void start(List<InDesignServerInstance> instances) {
		initialized = false;
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "InDesignServerInstanceObserver");
			thread.setDaemon(true);
			return thread;
		});
		timer.scheduleWithFixedDelay(() -> {
			for (InDesignServerInstance instance : instances) {
				instance.check();
			}
			initialized = true;
		}, 0, 10, TimeUnit.SECONDS);
	}

	static synchronized void stop() {
		timer.shutdownNow();
	}
}
