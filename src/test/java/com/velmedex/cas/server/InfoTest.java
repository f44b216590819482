package com.velmedex.cas.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class InfoTest {

	@Test
	void infoPageShowsVersionAndTheRunningStandIn() throws Exception {
		// Both paths are checked against the same text, so they must render the same page.
		for (String path : new String[] { "/info", "/CometServlet" }) {
			HttpResponse<String> page = CometServerHarness.get().get(path);
			assertEquals(200, page.statusCode());
			String html = page.body();
			assertTrue(html.contains("Info Servlet&nbsp;(V4.0.1)"), html);
			assertTrue(html.contains("<td>http://localhost:18181</td>"), html);
			assertTrue(html.contains(">running<"), html);
			assertTrue(html.contains("InDesign Server stand-in"), html);
		}
	}

	@Test
	void mobileStatusListsTheRunningInstance() throws Exception {
		HttpResponse<String> xml = CometServerHarness.get().get("/mobile");
		assertEquals(200, xml.statusCode());
		assertTrue(xml.body().contains("<endpoint>http://localhost:18181</endpoint>"), xml.body());
		assertTrue(xml.body().contains("<status>running</status>"), xml.body());
		assertTrue(xml.body().contains("<openeddocs>0</openeddocs>"), xml.body());
		// Trimming before endsWith lets trailing whitespace pass while still requiring the closing
		// info element.
		assertTrue(xml.body().trim().endsWith("</info>"), xml.body());
	}
}
