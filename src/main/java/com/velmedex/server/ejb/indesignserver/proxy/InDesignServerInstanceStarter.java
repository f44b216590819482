/*
 * Runs one start-up pass on a daemon thread, checking the instances one after another and logging
 * each as running or not available.
 */
package com.velmedex.server.ejb.indesignserver.proxy;

import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits at start-up until each configured instance answers, at most ten tries a second apart.
 */
public class InDesignServerInstanceStarter {

	private static final Logger LOGGER = LoggerFactory.getLogger(InDesignServerInstanceStarter.class);

	private static volatile boolean initialized = false;

	private InDesignServerInstanceStarter() {
	}

	public static boolean isInitialized() {
		return initialized;
	}

	static void start(List<InDesignServerInstance> instances) {
		initialized = false;
		Thread thread = new Thread(() -> {
			for (InDesignServerInstance instance : instances) {
				int tries = 0;
				// At most ten checks per instance: a failing endpoint is checked at tries 0 to 9,
				// with nine one-second sleeps between the checks.
				while (!instance.check() && ++tries < 10) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt ends the pass early and leaves initialized false.
						return;
					}
				}
				LOGGER.info(instance.getInfo().getEndpoint() + (instance.getStatus().isRunning() ? " is running" : " is not available"));
			}
			initialized = true;
		}, "InDesignServerInstanceStarter");
		thread.setDaemon(true);
		thread.start();
	}
}
