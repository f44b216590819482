/*
 * Drives the BuildProducts servlet: without a master it shows an HTML usage page; with
 * masterdocumentid, products and templateid it builds the products into a copy of the master and,
 * for type=pdf, returns that copy's PDF, otherwise it redirects to the PublicationsGUI whiteboard.
 * Errors come back as text with code -100.
 */
package com.velmedex.cas.server;

import static com.velmedex.cas.server.DocumentFixtures.bytes;
import static com.velmedex.cas.server.DocumentFixtures.pdfPages;
import static com.velmedex.cas.server.DocumentFixtures.pdfText;
import static com.velmedex.cas.server.DocumentFixtures.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BuildProductsTest {

	@Test
	void withoutMasterDocumentTheUsageIsShown() throws Exception {
		String page = text("/BuildProducts");
		assertTrue(page.contains("Build Products&nbsp;(V4.0.1)") && page.contains("<b>Usage:</b>"), page);
	}

	@Test
	void buildsTheProductsIntoACopyOfTheMasterAndGivesItsPdf() throws Exception {
		// one product fits on a page of 300 x 300 points: the second goes onto a new page
		byte[] master = DocumentFixtures.document(300, 300, "Master");
		// The master lies below the work folder, where the server resolves masterdocumentid
		// masters/catalog.indd.
		Path file = DocumentFixtures.write("documents/masters/catalog.indd", master);
		int open = DocumentFixtures.openedDocs();
		// products is a list split by | (%7C): "3,0,0,Alpha" is a record id, and the bare "Beta"
		// shows up as record 1,0,0 in the text checked below.
		HttpResponse<byte[]> pdf = bytes("/BuildProducts?masterdocumentid=masters/catalog.indd&products=3,0,0,Alpha%7CBeta&templateid=5"
				+ "&pagetemplateid=9&cscriptid=25&type=pdf");
		assertEquals(200, pdf.statusCode(), new String(pdf.body()));
		String text = pdfText(pdf.body());
		assertTrue(text.contains("Alpha") && text.contains("Record 3,0,0,Alpha") && text.contains("Record 1,0,0,Beta")
				&& text.contains("Template 5") && text.contains("Page template 9"), text);
		assertEquals(2, pdfPages(pdf.body()));
		// The master file keeps its bytes, so the build worked on a copy.
		assertArrayEquals(master, Files.readAllBytes(file));
		// No document stays open after the PDF is delivered.
		assertEquals(open, DocumentFixtures.openedDocs());
	}

	@Test
	void withoutTypePdfItRedirectsToTheWhiteboard() throws Exception {
		DocumentFixtures.write("documents/masters/board.indd", DocumentFixtures.document(600, 400, "Board"));
		HttpResponse<String> redirect = CometServerHarness.get().get("/BuildProducts?masterdocumentid=masters/board.indd&products=Gamma&templateid=1");
		assertEquals(302, redirect.statusCode());
		String location = redirect.headers().firstValue("Location").get();
		// The redirect opens the built document on the whiteboard, naming it with a base64
		// documentName.
		assertTrue(location.contains("/PublicationsGUI/#sessionid=") && location.contains("&documentid=") && location.endsWith("documentName=dGVtcC5pbmRk"),
				location);
		// Closes the document the redirect opened, so it does not stay open for later tests.
		WhiteboardTest.closeWhiteboardDocument(location);
	}

	@Test
	void anUnknownMasterGivesTheErrorText() throws Exception {
		String answer = text("/BuildProducts?masterdocumentid=nosuch.indd&type=pdf");
		assertTrue(answer.startsWith("Error [-100]: Document 'nosuch.indd' is not registered."), answer);
		// A wrong password fails the login before any build, with the same -100 code.
		answer = text("/BuildProducts?masterdocumentid=masters/catalog.indd&products=Alpha&templateid=5&type=pdf&user=admin&password=wrong");
		assertTrue(answer.startsWith("Error [-100]: Login failed: wrong user or password for 'admin'."), answer);
	}
}
