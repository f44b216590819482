package com.velmedex.cas.server;

/**
 * Server wide constants.
 */
public class Constants {

	/**
	 * Release of the running server, set at start-up by the ContextListener.
	 */
	public static String RELEASE = "4.0.x-Rxxx";
}
