package com.velmedex.cas.server;

import static com.velmedex.cas.server.CometServerHarness.b64;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the planning tests: a session, operation calls with base64 parameters, and reading the Result XML.
 */
final class PlanningFixtures {

	private PlanningFixtures() {
	}

	static String login() throws Exception {
		return f(call("ToDo", null, "login", "user", "admin", "password", "", "db", "demo"), "sessionID");
	}

	/**
	 * Calls an operation; the parameters are name, value pairs and go base64 encoded, like the session id.
	 */
	static String call(String servlet, String sessionID, String operation, String... params) throws Exception {
		StringBuilder q = new StringBuilder("/" + servlet + "?operationName=" + b64(operation));
		if (sessionID != null) {
			q.append("&sessionID=").append(b64(sessionID));
		}
		for (int i = 0; i + 1 < params.length; i += 2) {
			q.append('&').append(params[i]).append('=').append(java.net.URLEncoder.encode(b64(params[i + 1]), "UTF-8"));
		}
		return CometServerHarness.get().get(q.toString()).body();
	}

	/**
	 * @return the content of the Result's element, without CDATA
	 */
	static String f(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + name + ">", Pattern.DOTALL).matcher(xml);
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	/**
	 * @return the id that an insert-update answered with
	 */
	static String id(String xml) {
		return f(f(xml, "xmlresult"), "id").trim();
	}
}
