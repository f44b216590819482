/*
 * Built lazily by get() and then kept, so every test class in the JVM shares one server, one SMTP
 * server and one work folder; tests therefore measure counts such as open documents relative to
 * what they found. The constructor wipes the work folder, sets the settings property, starts the
 * InDesignServerStandIn on port 18181 and GreenMail SMTP on 13025, hooks the root logger into log,
 * and only then deploys the exploded WAR into TomEE embedded and derives base from its port. The
 * request helpers all prefix base and share one HttpClient.
 */
package com.velmedex.cas.server;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.velmedex.server.utils.CASUtils;

import indesignserver.InDesignServerStandIn;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;

/**
 * Starts, once per test run, the InDesign Server stand-in, GreenMail as SMTP server and TomEE
 * embedded with the exploded WAR and the test settings, in a fresh work folder.
 */
public final class CometServerHarness {

	/**
	 * Null until the first get(); never reset, so the server lives for the whole test run.
	 */
	private static CometServerHarness instance;

	public final GreenMail smtp;

	/**
	 * Every log message written while the server ran.
	 */
	public final List<String> log = new CopyOnWriteArrayList<>();

	private final HttpClient client = HttpClient.newHttpClient();

	/**
	 * The web application's address: http://localhost:<port>/CometServer
	 */
	public final String base;

	private CometServerHarness() throws Exception {
		// Runs before anything starts, so no files of an earlier run remain; false removes the
		// folder itself too.
		CASUtils.deleteDirectory(new File("target/test-work"), false);
		// Must be set before deploy, so the web application reads the test settings when it
		// starts.
		System.setProperty("cometserver.settings", "src/test/resources/cometserver-test.properties");
		new InDesignServerStandIn(18181);
		smtp = new GreenMail(new ServerSetup(13025, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// A random HTTP port avoids clashes; the chosen port is read back for base after deploy.
		Container container = new Container(new Configuration().randomHttpPort());
		// Added before deploy so messages from the application's startup are captured as well; a
		// null message is stored as the text "null".
		Logger.getLogger("").addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.add(String.valueOf(record.getMessage()));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		container.deploy("CometServer", new File("target/CometServer"));
		base = "http://localhost:" + container.getConfiguration().getHttpPort() + "/CometServer";
	}

	/**
	 * Synchronized so that concurrent first calls cannot start two servers on the fixed ports.
	 */
	public static synchronized CometServerHarness get() throws Exception {
		if (instance == null) {
			instance = new CometServerHarness();
		}
		return instance;
	}

	public HttpResponse<String> get(String pathAndQuery) throws Exception {
		return get(pathAndQuery, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * headers are name, value pairs handed to the request builder as they are.
	 */
	public <T> HttpResponse<T> get(String pathAndQuery, HttpResponse.BodyHandler<T> body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + pathAndQuery));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return client.send(request.build(), body);
	}

	/**
	 * POSTs a multipart form: the parameter parts (name, value pairs) first, then one file part named "fileName".
	 */
	public HttpResponse<String> postFile(String pathAndQuery, String fileName, byte[] content, String... params) throws Exception {
		// The boundary takes System.nanoTime so that each call gets its own.
		String boundary = "harness" + System.nanoTime(), head = "";
		// params are read as name, value pairs; a trailing name without a value is dropped.
		for (int i = 0; i + 1 < params.length; i += 2) {
			head += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n" + params[i + 1] + "\r\n";
		}
		head += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileName\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(head.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// The content is written raw after the UTF-8 head, so binary files reach the server byte
		// for byte.
		body.write(content);
		// The closing boundary ends with "--", after the CRLF that ends the file part.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(base + pathAndQuery)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * POSTs a form (application/x-www-form-urlencoded) of name, value pairs.
	 */
	public HttpResponse<String> post(String pathAndQuery, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			// Only values are URL-encoded, names go as given: ("a", "x y", "b", "1") becomes
			// a=x+y&b=1.
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return client.send(HttpRequest.newBuilder(URI.create(base + pathAndQuery)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * @return the base64 form of a request parameter value
	 */
	public static String b64(String value) {
		// Uses the server's own encoder, so test parameters match what the servlets decode.
		return CASUtils.getBase64Encoded(value);
	}
}
