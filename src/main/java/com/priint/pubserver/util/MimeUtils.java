package com.priint.pubserver.util;

import com.velmedex.cas.filedownload.FileDownload;

/**
 * Mime types of file names, from the same table the file download servlet uses.
 */
public class MimeUtils {

	private MimeUtils() {
	}

	/**
	 * @param fileName a file name or path
	 * @return the mime type of its extension, application/octet-stream when it is unknown
	 */
	public static String getMimeFormat(String fileName) {
		return FileDownload.getMimeFormat(fileName);
	}
}
