package com.priint.pubserver.util;

import com.velmedex.cas.filedownload.FileDownload;

import java.net.URLConnection;

/**
 * Mime types of file names: the table the file download servlet uses, then the types the JDK knows (text/csv ...).
 */
public class MimeUtils {

	private static final String DEFAULT = "application/octet-stream";

	private MimeUtils() {
	}

	/**
	 * @param fileName a file name or path
	 * @return the mime type of its extension, application/octet-stream when it is unknown
	 */
	public static String getMimeFormat(String fileName) {
		String mime = FileDownload.getMimeFormat(fileName);
		if (DEFAULT.equals(mime) && fileName != null) {
			String known = URLConnection.getFileNameMap().getContentTypeFor(fileName);
			if (known != null) {
				return known;
			}
		}
		return mime;
	}
}
