package com.velmedex.server.ejb.indesignserver.statistics;

/**
 * Usage of one InDesign Server instance since it was first seen running.
 */
public class InstanceUsageInfo {

	private long startTime;
	private long processingtime;
	private long requestCount;

	public synchronized void started() {
		startTime = System.currentTimeMillis();
	}

	public synchronized void request(long millis) {
		processingtime += millis;
		requestCount++;
	}

	/**
	 * @return when the instance was first seen running (ms since the epoch), now when it never was
	 */
	public synchronized long getUptime() {
		return startTime == 0 ? System.currentTimeMillis() : startTime;
	}

	public synchronized long getIdletime() {
		return startTime == 0 ? 0 : Math.max(0, System.currentTimeMillis() - startTime - processingtime);
	}

	public synchronized long getProcessingtime() {
		return processingtime;
	}

	public synchronized double getLoadRatio() {
		long up = System.currentTimeMillis() - getUptime();
		return up <= 0 ? 0 : (double) processingtime / up;
	}

	public synchronized long getRequestCount() {
		return requestCount;
	}
}
