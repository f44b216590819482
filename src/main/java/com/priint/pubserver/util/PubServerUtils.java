package com.priint.pubserver.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for the download responses.
 */
public class PubServerUtils {

	private PubServerUtils() {
	}

	/**
	 * Percent-encodes a file name so that it can stand in a filename*=UTF-8'' header value.
	 */
	public static String convertToASCIIString(String value) {
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
