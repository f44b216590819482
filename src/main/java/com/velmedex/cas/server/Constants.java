package com.velmedex.cas.server;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

/**
 * Server wide constants.
 */
public class Constants {

	/**
	 * Release of the running server: from the start the Implementation-Version of the manifest beside the classes
	 * (the WAR's), as servlets read it when the container initializes them for injection before the ContextListener
	 * runs; the ContextListener sets it again at start-up.
	 */
	public static String RELEASE = release();

	private static String release() {
		try (InputStream in = new URL(Constants.class.getProtectionDomain().getCodeSource().getLocation(), "META-INF/MANIFEST.MF").openStream()) {
			String version = new Manifest(in).getMainAttributes().getValue("Implementation-Version");
			return version != null ? version.toUpperCase() : "4.0.x-Rxxx";
		} catch (Exception e) {
			return "4.0.x-Rxxx";
		}
	}
}
