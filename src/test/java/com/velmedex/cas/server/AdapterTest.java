/*
 * Drives the Adapter servlet through CometServerHarness: a multipart upload stores a document
 * under the session's documentID, and operationName getPDF, getINDD or getJPEG fetch it back,
 * resized when width and height are given. The second test checks the error text for an
 * unregistered document and the size=0 answer for an unknown session.
 */
package com.velmedex.cas.server;

import static com.velmedex.cas.server.DocumentFixtures.bytes;
import static com.velmedex.cas.server.DocumentFixtures.document;
import static com.velmedex.cas.server.DocumentFixtures.pdfText;
import static com.velmedex.cas.server.DocumentFixtures.size;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class AdapterTest {

	@Test
	void uploadIntoADocumentAndGetItsPdfInddAndJpegWithAndWithoutSize() throws Exception {
		String sessionID = DocumentFixtures.login();
		String query = "?sessionID=" + sessionID + "&documentID=adapter.indd";
		// The count is read first so that the check at the end sees exactly one more open
		// document, despite two uploads and many fetches.
		int open = DocumentFixtures.openedDocs();
		String answer = CometServerHarness.get().postFile("/Adapter" + query, "a.indd", document(300, 200, "First upload"), "note", "x").body();
		// The upload answer is plain text that names the stored .tmp file and its size.
		assertTrue(answer.startsWith("Sample Vendor Upload Servlet V1.0") && answer.contains("filename=a.indd.tmp") && answer.contains("size=")
				&& !answer.contains("Error"), answer);
		assertTrue(pdfText(bytes("/Adapter" + query + "&operationName=getPDF").body()).contains("First upload"));

		// a second upload replaces the document
		byte[] second = document(300, 200, "Second upload");
		CometServerHarness.get().postFile("/Adapter" + query, "b.indd", second, "note", "x");
		HttpResponse<byte[]> pdf = bytes("/Adapter" + query + "&operationName=getPDF");
		assertTrue(pdf.headers().firstValue("Content-Disposition").get().contains("filename=adapter.indd.pdf"));
		assertTrue(pdfText(pdf.body()).contains("Second upload"));
		// getINDD without a size returns the uploaded bytes unchanged.
		assertArrayEquals(second, bytes("/Adapter" + query + "&operationName=getINDD").body());

		// 300 dpi: the page of 300 x 200 points, and the resized copy of 144 x 72 points
		assertEquals("1250x833", size(bytes("/Adapter" + query + "&operationName=getJPEG").body()));
		// At 300 dpi the resized 144 x 72 point copy becomes 144 / 72 x 300 = 600 by 72 / 72 x 300
		// = 300 pixels, and the file name gains _w144_h72.
		HttpResponse<byte[]> jpeg = bytes("/Adapter" + query + "&operationName=getJPEG&width=144&height=72");
		assertTrue(jpeg.headers().firstValue("Content-Disposition").get().contains("filename=adapter.indd_w144_h72.jpeg"));
		assertEquals("600x300", size(jpeg.body()));
		try (PDDocument doc = PDDocument.load(bytes("/Adapter" + query + "&operationName=getPDF&width=144&height=72").body())) {
			assertEquals(144, doc.getPage(0).getMediaBox().getWidth(), 0.01);
		}
		// The resized INDD is text in the same format as the fixture, so its page line carries the
		// new size.
		assertTrue(new String(bytes("/Adapter" + query + "&operationName=getINDD&width=144&height=72").body()).contains("page\t144.0\t72.0"));
		assertEquals(open + 1, DocumentFixtures.openedDocs());
		// Closes the document opened here via the whiteboard, whose fragment carries the session
		// and document id base64-encoded.
		WhiteboardTest.closeWhiteboardDocument("#sessionid=" + CometServerHarness.b64(sessionID) + "&documentid=" + CometServerHarness.b64("adapter.indd"));
	}

	@Test
	void anUnknownDocumentOrSessionGivesTheErrorText() throws Exception {
		String sessionID = DocumentFixtures.login();
		String answer = DocumentFixtures.text("/Adapter?operationName=getPDF&sessionID=" + sessionID + "&documentID=nosuch");
		assertTrue(answer.startsWith("Error [-40]: Document 'nosuch' is not registered."), answer);
		answer = CometServerHarness.get().postFile("/Adapter?sessionID=nosuch&documentID=x", "a.indd", document(10, 10, ""), "n", "v").body();
		// An unknown session gets no error line, only an answer with size=0.
		assertTrue(answer.contains("size=0"), answer);
	}
}
