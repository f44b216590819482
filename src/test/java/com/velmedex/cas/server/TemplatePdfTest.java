package com.velmedex.cas.server;

import static com.velmedex.cas.server.DocumentFixtures.bytes;
import static com.velmedex.cas.server.DocumentFixtures.pdfText;
import static com.velmedex.cas.server.DocumentFixtures.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class TemplatePdfTest {

	@Test
	void execTemplateGivesThePdfOfTheTemplateBuiltForTheRecord() throws Exception {
		int open = DocumentFixtures.openedDocs();
		HttpResponse<byte[]> pdf = bytes("/priint?operationName=execTemplate&db=demo&templateid=4&id=7&id2=2&id3=3&strid=Bike&sessionID=" + DocumentFixtures.login());
		assertEquals(200, pdf.statusCode());
		assertTrue(pdf.headers().firstValue("Content-Disposition").get().contains("demo_id1-7_id2-2_id3-3_strid-Bike_template-4.pdf"));
		String text = pdfText(pdf.body());
		assertTrue(text.contains("Bike") && text.contains("Record 7,2,3,Bike") && text.contains("Template 4"), text);
		assertEquals(open, DocumentFixtures.openedDocs());
	}

	@Test
	void missingOrUnknownTemplateGivesTheErrorText() throws Exception {
		String session = "&sessionID=" + DocumentFixtures.login();
		assertTrue(text("/priint?operationName=execTemplate&id=7" + session).startsWith("Error [-4]: templateID (null) is null."));
		String unknown = text("/priint?operationName=execTemplate&templateid=0" + session);
		assertTrue(unknown.startsWith("Error [404]:") && unknown.contains("There is no template 0."), unknown);
		assertTrue(text("/priint?operationName=other").startsWith("Error [-1]: Wrong operation name."));
		// no PDF without a session on the dataset
		assertTrue(text("/priint?operationName=execTemplate&templateid=4").startsWith("Error [-2]: Invalid session 'null'."));
		assertTrue(text("/priint?operationName=execTemplate&templateid=4&db=comic" + session).startsWith("Error [-2]:"));
	}
}
