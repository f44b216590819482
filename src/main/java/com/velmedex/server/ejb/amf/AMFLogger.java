package com.velmedex.server.ejb.amf;

/**
 * Switch of the method logging, set from the settings at start-up.
 */
public class AMFLogger {

	public static boolean enabled = false;

	private AMFLogger() {
	}
}
