package com.velmedex.server.utils;

import com.velmedex.cas.server.Result;
import com.velmedex.server.ejb.LocalBeans;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.exception.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;

/**
 * Static helpers shared by the servlets and beans: parameter decoding, escaping, files and formatting.
 */
public class CASUtils {

	private static final Pattern TAGGED_CHAR = Pattern.compile("<0x([0-9A-Fa-f]{4})>");

	private CASUtils() {
	}

	/**
	 * Decodes a base64 request parameter.
	 * @param value the parameter, may be null
	 * @param decode false returns the value as it is
	 * @return the decoded UTF-8 text, the value itself when it is no base64, or null for null
	 */
	public static String getBase64Decoded(String value, boolean decode) {
		if (value == null || !decode) {
			return value;
		}
		try {
			return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	public static String getBase64Encoded(String value) {
		return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String ifnull(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	public static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * Replaces at most maxCount occurrences of find in text.
	 */
	public static String replaceAll(String text, String find, String replacement, int maxCount) {
		if (text == null || find == null || find.isEmpty()) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int count = 0;
		int at;
		while (count < maxCount && (at = text.indexOf(find, from)) >= 0) {
			sb.append(text, from, at).append(replacement);
			from = at + find.length();
			count++;
		}
		return sb.append(text.substring(from)).toString();
	}

	/**
	 * Escapes a value for XML element content.
	 */
	public static String string2xml(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Escapes a value for an XML attribute.
	 */
	public static String string2attribute(String value) {
		return string2xml(value).replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Turns the character tags &lt;0xHHHH&gt; of tagged text into the characters they name.
	 */
	public static String convertXMLTaggedText2UnicodeXML(String text) {
		Matcher m = TAGGED_CHAR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Makes a file name of a path or id.
	 */
	public static String path2string(String path) {
		return path == null ? "" : path.replaceAll("[/\\\\:*?\"<>| ]", "_");
	}

	public static String calculateMD5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Formats a duration as [d days ]hh:mm:ss.
	 */
	public static String statsTimeFormat(long millis) {
		long seconds = millis / 1000;
		long days = seconds / 86400;
		String time = String.format("%02d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
		return days > 0 ? days + " days " + time : time;
	}

	public static String getFormattedActualDate(boolean withMillis) {
		return new SimpleDateFormat(withMillis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static byte[] getBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static byte[] getBytes(DataHandler data) throws ServerException {
		if (data == null) {
			return null;
		}
		try (InputStream in = data.getInputStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new ServerException(-1, CASUtils.class, "Unable to read " + data.getName() + ": " + e.getMessage());
		}
	}

	public static boolean saveBytes(File file, byte[] data) {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean saveBytes(File file, DataHandler data) {
		try {
			return data != null && saveBytes(file, getBytes(data));
		} catch (ServerException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Saves an export below the settings' tmp folder.
	 */
	public static void saveExport2File(String fileName, String content) throws ServerException {
		File file = new File(LocalBeans.getInDesignServerSettings().getTmpPath(), fileName);
		if (!saveBytes(file, ifnull(content, "").getBytes(StandardCharsets.UTF_8))) {
			throw new ServerException(-1, CASUtils.class, "Unable to write " + file);
		}
	}

	public static boolean recursiveCreateDirectories(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean chmod777(File file) {
		return file.setReadable(true, false) & file.setWritable(true, false) & file.setExecutable(true, false);
	}

	public static boolean chmod666(File file) {
		return file.setReadable(true, false) & file.setWritable(true, false);
	}

	public static void copyFile(File source, File target, int bufferSize) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[bufferSize];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}

	/**
	 * Deletes a folder with everything in it.
	 * @param dir the folder
	 * @param onlyContent true keeps the folder itself
	 * @return true when everything asked for is gone
	 */
	public static boolean deleteDirectory(File dir, boolean onlyContent) {
		if (!dir.exists()) {
			return false;
		}
		boolean deleted = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleted &= f.isDirectory() ? deleteDirectory(f, false) : f.delete();
			}
		}
		return onlyContent ? deleted : deleted & dir.delete();
	}

	/**
	 * Opens a connection to the session's dataset; a failure is written into result.
	 */
	public static Connection getConnection(SessionInfo session, Result result) {
		return session.getConn(result, null);
	}
}
