package com.velmedex.server.ejb.indesignserver;

/**
 * Constants of the renderer's commands.
 */
public class Comet {

	/**
	 * How far the layout is reorganized after a comet group was deleted.
	 */
	public enum ReorganizeLevel {
		NONE, PAGE, SUBSEQUENT, FULL, UNKNOWN
	}

	/**
	 * PDF profile used when a request names none.
	 */
	public static final String DEFAULT_PDF_PROFILE = "[High Quality Print]";
}
