/*
 * Wraps one InDesign Server instance reached over HTTP: each command is a POST of UTF-8 arguments
 * to endpoint/command, and the reply body is the answer. check() sends the status command, reads
 * the server id and type from its properties-format answer, and sets the shared running flag. A
 * start is counted in the statistics only when the flag goes from false to true. send() marks the
 * instance busy while a call runs and records the time of every call, failed ones included.
 * getInfo() copies these fields into an InDesignServerInstanceInfo snapshot.
 */
package com.velmedex.server.ejb.indesignserver;

import com.velmedex.server.ejb.indesignserver.statistics.InDesignServerStatistics;
import com.velmedex.server.exception.ServerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * One InDesign Server instance, reached over HTTP at its endpoint.
 */
public class InDesignServerInstance {

	/**
	 * Whether the instance answers and whether it is working on a request.
	 */
	public static class InDesignServerInstanceStatus {

		private volatile boolean running;
		private volatile boolean busy;

		public boolean isRunning() {
			return running;
		}

		public boolean isBusy() {
			return busy;
		}
	}

	private final int id;
	private final String endpoint;
	private final InDesignServerInstanceStatus status = new InDesignServerInstanceStatus();
	/**
	 * Stays "-" until a successful check reads the status answer.
	 */
	private volatile String typeName = "-";
	private volatile String serverID = "-";

	public InDesignServerInstance(int id, String endpoint) {
		this.id = id;
		this.endpoint = endpoint;
	}

	public InDesignServerInstanceInfo getInfo() {
		return new InDesignServerInstanceInfo(id, "instance" + id, endpoint, typeName, serverID, status.isRunning());
	}

	public InDesignServerInstanceStatus getStatus() {
		return status;
	}

	/**
	 * Asks the instance for its status and notes whether it runs.
	 * @return true when it answered
	 */
	public boolean check() {
		try {
			Properties answer = new Properties();
			answer.load(new StringReader(send("status", "")));
			serverID = answer.getProperty("serverid", "-");
			typeName = answer.getProperty("type", "-");
			// Counts a start only on the change from not running to running, so repeated checks of
			// a live instance do not add starts.
			if (!status.running) {
				InDesignServerStatistics.getInstanceInfo(this).started();
			}
			status.running = true;
		} catch (ServerException | IOException e) {
			// A failed request or an unreadable answer marks the instance as down, so the next
			// successful check counts a new start.
			status.running = false;
		}
		return status.running;
	}

	/**
	 * Sends a command with its arguments to the instance.
	 * @return the instance's answer
	 */
	public String send(String command, String arguments) throws ServerException {
		long start = System.currentTimeMillis();
		status.busy = true;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + "/" + command).openConnection();
			conn.setConnectTimeout(5000);
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(arguments.getBytes(StandardCharsets.UTF_8));
			}
			// On a non-200 reply the error stream is read instead and may be null, which gives an
			// empty answer. The HTTP status code becomes the exception's error code.
			boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			try (InputStream in = ok ? conn.getInputStream() : conn.getErrorStream()) {
				String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if (!ok) {
					throw new ServerException(conn.getResponseCode(), this, command + ": " + answer);
				}
				return answer;
			}
		} catch (IOException e) {
			// Only transport failures land here, mapped to -30. The ServerException for a non-200
			// reply is not an IOException, so it passes through with its HTTP code.
			throw new ServerException(-30, this, "InDesign Server " + endpoint + " not reachable: " + e.getMessage());
		} finally {
			// Runs on success and on failure, so busy is always cleared and the duration of every
			// call reaches the statistics.
			status.busy = false;
			InDesignServerStatistics.getInstanceInfo(this).request(System.currentTimeMillis() - start);
		}
	}
}
