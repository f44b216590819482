/*
 * Every public parser first asks missing(), so an absent or blank value ends there with the
 * method's default (0 for parseInt, null for parseRecordID) or an exception; only present text
 * reaches the real parse, whose format errors become InvalidParameterFormatException with the
 * offending value quoted.
 */
package com.velmedex.server.utils;

import com.velmedex.server.ejb.placeholder.RecordID;
import com.velmedex.server.exception.InvalidParameterFormatException;

/**
 * Parses request parameters. The flag of each method says whether the parameter is optional: an
 * optional parameter that is missing or empty gives the default, a mandatory one an
 * InvalidParameterFormatException, and so does a value that cannot be parsed.
 */
public class ParamUtils {

	private ParamUtils() {
	}

	/**
	 * Whitespace-only text counts as missing, so "  " with optional true returns true, and with
	 * optional false throws "Missing int parameter." when name is "int".
	 */
	private static boolean missing(String value, boolean optional, String name) throws InvalidParameterFormatException {
		if (value != null && !value.trim().isEmpty()) {
			return false;
		}
		if (optional) {
			return true;
		}
		throw new InvalidParameterFormatException(ParamUtils.class, "Missing " + name + " parameter.");
	}

	public static int parseInt(String value, boolean optional) throws InvalidParameterFormatException {
		if (missing(value, optional, "int")) {
			return 0;
		}
		try {
			// Trimmed before parsing, so " 42 " gives 42; text such as "4.2" or "abc" fails and is
			// rethrown below.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new InvalidParameterFormatException(ParamUtils.class, "'" + value + "' is not an int.");
		}
	}

	public static double parseDouble(String value, boolean optional, double defaultValue) throws InvalidParameterFormatException {
		if (missing(value, optional, "double")) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new InvalidParameterFormatException(ParamUtils.class, "'" + value + "' is not a number.");
		}
	}

	public static boolean parseBoolean(String value, boolean optional, boolean defaultValue) throws InvalidParameterFormatException {
		if (missing(value, optional, "boolean")) {
			return defaultValue;
		}
		// Any present text other than "true" or "yes" in any case, or "1", gives false rather than
		// an exception.
		return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()) || "yes".equalsIgnoreCase(value.trim());
	}

	public static String parseString(String value, boolean optional, String defaultValue) throws InvalidParameterFormatException {
		// The present value is returned untrimmed, unlike the numeric parsers.
		return missing(value, optional, "string") ? defaultValue : value;
	}

	public static RecordID parseRecordID(String value, boolean optional) throws InvalidParameterFormatException {
		if (missing(value, optional, "record id")) {
			return null;
		}
		try {
			// The untrimmed value goes to RecordID.parseString, and its IllegalArgumentException
			// message is kept as the exception text.
			return RecordID.parseString(value);
		} catch (IllegalArgumentException e) {
			throw new InvalidParameterFormatException(ParamUtils.class, e.getMessage());
		}
	}
}
