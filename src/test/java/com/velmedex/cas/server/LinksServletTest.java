/*
 * Drives the links servlet through the shared harness: a GET must render the login form, and POSTs
 * of those form fields must produce either the session links or a red login failure message. The
 * field names that the GET test expects are the ones the POST test sends.
 */
package com.velmedex.cas.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The links page: the login form, and the whiteboard links of a login.
 */
class LinksServletTest {

	@Test
	void getShowsTheFormThatPostsTheLoginFields() throws Exception {
		String html = CometServerHarness.get().get("/linksServlet").body();
		assertTrue(html.contains("<form method=\"post\" action=\"/CometServer/linksServlet\">"), html);
		// Each field is matched only as a name attribute, so its label or order on the page does
		// not matter.
		for (String field : new String[] { "username", "password", "db", "lang", "role", "document", "documentpath" }) {
			assertTrue(html.contains("name=\"" + field + "\""), field);
		}
	}

	@Test
	void postLogsInAndListsTheLinksOfTheSessions() throws Exception {
		String html = CometServerHarness.get().post("/linksServlet", "username", "admin", "password", "", "db", "demo", "lang", "en",
				"role", "prepress", "document", "42", "documentpath", "no").body();
		// Splitting on the link prefix yields one piece more than the number of matches, so
		// subtracting one counts the 20 links.
		assertEquals(20, html.split("/PublicationsGUI/#sessionid=").length - 1, html);
		// The posted document, user, language, documentpath and role come back as base64 query
		// values, the same encoding the other tests send with b64.
		assertTrue(html.contains("&documentid=NDI=&user=YWRtaW4=&locale=ZW4=&ispath=bm8=&rolename=cHJlcHJlc3M="), html);
		assertTrue(html.contains("main session"), html);
		// without a role the links name none
		html = CometServerHarness.get().post("/linksServlet", "username", "admin", "password", "", "db", "demo", "document", "42").body();
		assertEquals(20, html.split("/PublicationsGUI/#sessionid=").length - 1, html);
		// With no role posted, no link carries a rolename parameter at all, rather than an empty
		// one.
		assertFalse(html.contains("rolename="), html);

		html = CometServerHarness.get().post("/linksServlet", "username", "admin", "password", "wrong", "db", "demo", "lang", "en", "role", "all",
				"document", "42").body();
		// A wrong password still returns the page, with the failure message naming the user it
		// tried.
		assertTrue(html.contains("<font color=\"red\"> Login failed: wrong user or password for 'admin'."), html);
	}
}
