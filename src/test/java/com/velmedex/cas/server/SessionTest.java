package com.velmedex.cas.server;

import static com.velmedex.cas.server.CometServerHarness.b64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class SessionTest {

	private static String field(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + name + ">", Pattern.DOTALL).matcher(xml);
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	private static String login(String servlet, String user, String password, String db) throws Exception {
		return CometServerHarness.get().get("/" + servlet + "?operationName=" + b64("login") + "&user=" + b64(user)
				+ "&password=" + b64(password) + "&db=" + b64(db)).body();
	}

	private static String logout(String servlet, String sessionID) throws Exception {
		return CometServerHarness.get().get("/" + servlet + "?operationName=" + b64("logoutSession") + "&sessionID=" + b64(sessionID)).body();
	}

	@Test
	void loginAndLogoutThroughToDoAndPublications() throws Exception {
		for (String servlet : new String[] { "ToDo", "Publications" }) {
			String xml = login(servlet, "admin", "", "demo");
			assertEquals("0", field(xml, "resultCode"), xml);
			String sessionID = field(xml, "sessionID");
			assertEquals(36, sessionID.length(), xml);

			assertEquals("0", field(logout(servlet, sessionID), "resultCode"));
			xml = logout(servlet, sessionID);
			assertNotEquals("0", field(xml, "resultCode"), xml);
			assertTrue(field(xml, "errorMessage").contains(sessionID), xml);
		}
	}

	@Test
	void wrongPasswordAndUnknownDatasetAreRefused() throws Exception {
		String xml = login("ToDo", "admin", "secret", "demo");
		assertNotEquals("0", field(xml, "resultCode"), xml);
		assertTrue(field(xml, "errorMessage").contains("wrong user or password"), xml);
		assertEquals("", field(xml, "sessionID"), xml);

		xml = login("Publications", "admin", "", "nosuchdb");
		assertNotEquals("0", field(xml, "resultCode"), xml);
		assertTrue(field(xml, "errorMessage").contains("Unknown dataset 'nosuchdb'"), xml);
	}

	@Test
	void toDoAnswersClientsThatAcceptGzip() throws Exception {
		HttpResponse<byte[]> response = CometServerHarness.get().get("/ToDo?operationName=" + b64("login") + "&user=" + b64("admin")
				+ "&password=" + b64("") + "&db=" + b64("comic"), HttpResponse.BodyHandlers.ofByteArray(), "Accept-Encoding", "gzip");
		assertEquals(200, response.statusCode());
		assertEquals("gzip", response.headers().firstValue("Content-Encoding").orElse(""));
		String xml = new String(new GZIPInputStream(new ByteArrayInputStream(response.body())).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("0", field(xml, "resultCode"), xml);
	}
}
