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

	private static CometServerHarness instance;

	public final GreenMail smtp;

	/**
	 * Every log message written while the server ran.
	 */
	public final List<String> log = new CopyOnWriteArrayList<>();

	private final HttpClient client = HttpClient.newHttpClient();

	private final String base;

	private CometServerHarness() throws Exception {
		CASUtils.deleteDirectory(new File("target/test-work"), false);
		System.setProperty("cometserver.settings", "src/test/resources/cometserver-test.properties");
		new InDesignServerStandIn(18181);
		smtp = new GreenMail(new ServerSetup(13025, "localhost", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		Container container = new Container(new Configuration().randomHttpPort());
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

	public static synchronized CometServerHarness get() throws Exception {
		if (instance == null) {
			instance = new CometServerHarness();
		}
		return instance;
	}

	public HttpResponse<String> get(String pathAndQuery) throws Exception {
		return get(pathAndQuery, HttpResponse.BodyHandlers.ofString());
	}

	public <T> HttpResponse<T> get(String pathAndQuery, HttpResponse.BodyHandler<T> body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + pathAndQuery));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return client.send(request.build(), body);
	}

	/**
	 * @return the base64 form of a request parameter value
	 */
	public static String b64(String value) {
		return CASUtils.getBase64Encoded(value);
	}
}
