/*
 * Drives the Document servlet end to end through the server harness: a multipart upload of a
 * renderer document, the listing page with its preview and PDF links, the preview and PDF
 * downloads, escaping of a name holding markup, and a path outside the upload folder. File names
 * travel base64-encoded through b64, and results are checked both in the HTTP answers and on disk
 * under DocumentFixtures.WORK.
 */
package com.velmedex.cas.server;

import static com.velmedex.cas.server.CometServerHarness.b64;
import static com.velmedex.cas.server.DocumentFixtures.bytes;
import static com.velmedex.cas.server.DocumentFixtures.pdfText;
import static com.velmedex.cas.server.DocumentFixtures.size;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DocumentTest {

	@Test
	void uploadListPreviewAndPdfOfARendererFile() throws Exception {
		// Count of open documents before the test, compared at the end, so the upload and getPDF
		// must leave none open.
		int open = DocumentFixtures.openedDocs();
		// A 300x200 document; at 200 dpi its preview is 300*200/72 ≈ 833 by 200*200/72 ≈ 556
		// pixels.
		String answer = CometServerHarness.get().postFile("/Document", "upload1.indd", DocumentFixtures.document(300, 200, "Uploaded page")).body();
		assertTrue(answer.contains("filename=upload1.indd.tmp, filePath=upload1.indd"), answer);
		// the preview of the first spread at 200 dpi
		assertEquals("833x556", size(Files.readAllBytes(DocumentFixtures.WORK.resolve("upload/upload1.jpg"))));

		String page = DocumentFixtures.text("/Document");
		assertTrue(page.contains("/CometServer/Document?operationName=getPDF&file=" + b64("upload1.indd") + "\""), page);
		assertTrue(page.contains("/CometServer/Document?file=" + b64("upload1.jpg") + "\""), page);

		HttpResponse<byte[]> preview = bytes("/Document?file=" + b64("upload1.jpg"));
		assertEquals("210x140", size(preview.body()));
		// Worked for the check below: 300*30/72 = 125 and 200*30/72 ≈ 83.3, hence 125x83.
		HttpResponse<byte[]> pdf = bytes("/Document?operationName=getPDF&file=" + b64("upload1.indd"));
		assertTrue(pdf.headers().firstValue("Content-Disposition").get().contains("filename=upload1.indd.pdf"));
		assertTrue(pdfText(pdf.body()).contains("Uploaded page"));
		// getPDF writes the preview again at 30 dpi
		assertEquals("125x83", size(Files.readAllBytes(DocumentFixtures.WORK.resolve("upload/upload1.jpg"))));
		assertEquals(open, DocumentFixtures.openedDocs());
	}

	@Test
	void aNameWithMarkupIsShownAsText() throws Exception {
		String answer = CometServerHarness.get().postFile("/Document", "a<i>b.indd", DocumentFixtures.document(300, 200, "Markup")).body();
		// The name is HTML-escaped in the upload answer and in the listing, and its raw form does
		// not appear on the page.
		assertTrue(answer.contains("filename=a&lt;i&gt;b.indd.tmp, filePath=a&lt;i&gt;b.indd,"), answer);
		String page = DocumentFixtures.text("/Document");
		assertTrue(page.contains("alt=\"a&lt;i&gt;b.indd.pdf\"") && page.contains("<b>a&lt;i&gt;b.indd</b>") && !page.contains("a<i>b"), page);
	}

	@Test
	void aFileOutsideTheUploadFolderIsNotFound() throws Exception {
		assertEquals(404, bytes("/Document?file=" + b64("../documents/x.indd")).statusCode());
	}
}
