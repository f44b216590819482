/*
 * Tests the /Whiteboard request of the server run by CometServerHarness. The first test builds a
 * product document from a master and passes the session and document from the /BuildProducts
 * redirect to /Whiteboard. It then checks the base64-decoded parameters of the /PublicationsGUI
 * redirect that comes back. The open-document count is compared before the build and after
 * documentClose. The second test checks the HTML error page for an unknown session and, after a
 * login, for an unknown document.
 */
package com.velmedex.cas.server;

import static com.velmedex.cas.server.CometServerHarness.b64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class WhiteboardTest {

	/** The base64 decoded parameters of a /PublicationsGUI/#... redirect. */
	static Map<String, String> parameters(String location) {
		Map<String, String> map = new HashMap<>();
		// Everything after the first '#' is read; a location without '#' gives indexOf -1, so the
		// whole string is parsed.
		for (String pair : location.substring(location.indexOf('#') + 1).split("&")) {
			// The limit of 2 splits only at the first '=', so base64 padding stays in the value; a
			// pair without '=' makes kv[1] throw.
			String[] kv = pair.split("=", 2);
			map.put(kv[0], new String(Base64.getDecoder().decode(kv[1]), StandardCharsets.UTF_8));
		}
		return map;
	}

	/**
	 * Closes the document named in a redirect through the documentClose operation, reusing that
	 * redirect's session; result code 0 is expected.
	 */
	static void closeWhiteboardDocument(String location) throws Exception {
		Map<String, String> p = parameters(location);
		String xml = DocumentFixtures.text("/ServerDemo?operationName=" + b64("documentClose") + "&sessionID=" + b64(p.get("sessionid"))
				+ "&documentID=" + b64(p.get("documentid")));
		assertEquals("0", DocumentFixtures.field(xml, "resultCode"), xml);
	}

	@Test
	void redirectsWithAChildSessionTheUserAndTheDocumentName() throws Exception {
		DocumentFixtures.write("documents/masters/wb.indd", DocumentFixtures.document(600, 400, "Whiteboard"));
		// Counted before the build, so the +1 here and the equality at the end measure only this
		// test's document.
		int open = DocumentFixtures.openedDocs();
		String built = CometServerHarness.get().get("/BuildProducts?masterdocumentid=masters/wb.indd&products=Delta&templateid=1")
				.headers().firstValue("Location").get();
		assertEquals(open + 1, DocumentFixtures.openedDocs());
		Map<String, String> b = parameters(built);

		HttpResponse<String> redirect = CometServerHarness.get().get("/Whiteboard?sessionID=" + b.get("sessionid") + "&dataset=demo&documentID="
				+ b.get("documentid") + "&spreadID=0&width=800&height=600&locale=de");
		assertEquals(302, redirect.statusCode());
		String location = redirect.headers().firstValue("Location").get();
		assertTrue(location.contains("/PublicationsGUI/#sessionid="), location);
		Map<String, String> p = parameters(location);
		// The whiteboard gets a session of its own, not the build session, 36 characters long like
		// a UUID in text form.
		assertNotEquals(b.get("sessionid"), p.get("sessionid"));
		assertEquals(36, p.get("sessionid").length());
		assertEquals("admin", p.get("user"));
		assertEquals(b.get("documentid"), p.get("documentName"));
		assertEquals("800", p.get("width"));

		// Only the built document is closed; the count returning to its start shows the whiteboard
		// request left no other document open.
		closeWhiteboardDocument(built);
		assertEquals(open, DocumentFixtures.openedDocs());
	}

	@Test
	void unknownSessionOrDocumentGivesTheErrorPage() throws Exception {
		HttpResponse<String> page = CometServerHarness.get().get("/Whiteboard?sessionID=nosuch&dataset=demo&documentID=x");
		// Errors come back as an ordinary 200 page, with the quotes HTML-escaped as &#39;.
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<p align=\"center\">Invalid session &#39;nosuch&#39;.</p>"), page.body());
		String sessionID = DocumentFixtures.login();
		String body = CometServerHarness.get().get("/Whiteboard?sessionID=" + sessionID + "&dataset=demo&documentID=nosuch").body();
		assertTrue(body.contains("Document &#39;nosuch&#39; is not registered."), body);
	}
}
