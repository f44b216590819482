package com.velmedex.cas.server;

import static com.velmedex.cas.server.CometServerHarness.b64;
import static com.velmedex.cas.server.DocumentFixtures.bytes;
import static com.velmedex.cas.server.DocumentFixtures.pdfText;
import static com.velmedex.cas.server.DocumentFixtures.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class SummitTest {

	@Test
	void getPdfRendersTheFileWithTheProfile() throws Exception {
		DocumentFixtures.write("documents/SummitDocuments/flyer.indd", DocumentFixtures.document(300, 200, "Summit flyer"));
		HttpResponse<byte[]> pdf = bytes("/Summit?operationName=" + b64("getPDF") + "&file=" + b64("flyer.indd") + "&pdfProfile="
				+ b64("Press") + "&synchronize=" + b64("yes"));
		assertEquals(200, pdf.statusCode());
		assertTrue(pdfText(pdf.body()).contains("Summit flyer"));
		try (PDDocument doc = PDDocument.load(pdf.body())) {
			assertEquals("PDF profile Press", doc.getDocumentInformation().getSubject());
			assertEquals(300, doc.getPage(0).getMediaBox().getWidth(), 0.01);
		}
	}

	@Test
	void wrongFileNamesAreRefused() throws Exception {
		for (String file : new String[] { "nosuch.indd", "../SummitDocuments/flyer.txt", "" }) {
			String answer = text("/Summit?operationName=" + b64("getPDF") + "&file=" + b64(file));
			assertTrue(answer.startsWith("Error [-3]: Wrong filename (" + b64(file) + ")."), answer);
		}
	}
}
