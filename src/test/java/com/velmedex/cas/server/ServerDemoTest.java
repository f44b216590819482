package com.velmedex.cas.server;

import static com.velmedex.cas.server.CometServerHarness.b64;
import static com.velmedex.cas.server.DocumentFixtures.field;
import static com.velmedex.cas.server.DocumentFixtures.size;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ServerDemoTest {

	private static String call(String operation, String sessionID, String... params) throws Exception {
		StringBuilder query = new StringBuilder("/ServerDemo?operationName=" + b64(operation) + "&sessionID=" + b64(sessionID));
		for (int i = 0; i + 1 < params.length; i += 2) {
			query.append('&').append(params[i]).append('=').append(b64(params[i + 1]));
		}
		return DocumentFixtures.text(query.toString());
	}

	@Test
	void templateDocumentThroughItsOperations() throws Exception {
		String sid = DocumentFixtures.login();
		int open = DocumentFixtures.openedDocs();
		String xml = call("idsExecTemplate", sid, "recordID", "5,0,0,Gadget", "templateID", "2");
		assertEquals("0", field(xml, "resultCode"), xml);
		String doc = field(xml, "fileName");
		assertTrue(doc.endsWith(".indd"), xml);

		xml = call("documentGetSpread", sid, "documentID", doc);
		assertTrue(field(xml, "xmlresult").contains("<spread index=\"0\" pagecount=\"1\">"), xml);

		xml = field(call("pageGetPlaceholders", sid, "documentID", doc, "pageID", "0", "evaluateSyncState", "true", "changes", ""), "xmlresult");
		assertTrue(xml.contains("<type>text frame</type><record>5,0,0,Gadget</record><sync_state>ok</sync_state>"), xml);
		assertTrue(xml.contains("<type>image frame</type>") && xml.contains("<sync_state>load error</sync_state>") && !xml.contains("w2:"), xml);

		xml = field(call("pageGetGroup", sid, "documentID", doc, "pageID", "0"), "xmlresult");
		assertTrue(xml.contains("record=\"5,0,0,Gadget\" main_uid=\"1\"><svg ><rect id=\"1\""), xml);
		String md5 = field(call("docMD5", sid, "documentID", doc), "xmlresult");
		assertTrue(md5.matches("<md5>[0-9a-f]{32}</md5>"), md5);

		xml = call("pageGetPreview", sid, "documentID", doc, "pageID", "0", "resolution", "36");
		assertEquals(doc + "_0_36.jpeg", field(xml, "fileName"), xml);
		assertEquals("298x421", size(Files.readAllBytes(DocumentFixtures.WORK.resolve("tmp/" + doc + "_0_36.jpeg"))));
		xml = call("pageGetPreview", sid, "documentID", doc, "pageID", "5");
		assertEquals("404", field(xml, "resultCode"), xml);
		assertTrue(field(xml, "errorMessage").contains("Page 5 does not exist"), xml);

		xml = call("documentGeneratePDF", sid, "documentID", doc, "pdfProfileName", "\"\"");
		assertEquals(sid + ".pdf", field(xml, "fileName"), xml);
		assertTrue(DocumentFixtures.pdfText(Files.readAllBytes(DocumentFixtures.WORK.resolve("tmp/" + sid + ".pdf"))).contains("Gadget"));
		// a page range: the second of three pages
		String three = DocumentFixtures.write("documents/demo/three.indd", ("standin-document\npage\t300\t200\t0\t\npage\t300\t200\t1\t\npage\t300\t200\t2\t\n"
				+ "frame\t1\t1\ttext\t10\t10\t200\t50\t0\t7\t1,0,0,\t\t0\tSecond\n").getBytes(StandardCharsets.UTF_8)).toAbsolutePath().toString();
		assertEquals("0", field(call("documentGeneratePDF", sid, "documentID", three, "pageRange", "2"), "resultCode"));
		byte[] range = Files.readAllBytes(DocumentFixtures.WORK.resolve("tmp/" + sid + ".pdf"));
		assertEquals(1, DocumentFixtures.pdfPages(range));
		assertTrue(DocumentFixtures.pdfText(range).contains("Second"));
		call("documentClose", sid, "documentID", three);

		assertEquals("0", field(call("deleteGroup", sid, "documentID", doc, "uID", "1", "reorganize", "page", "pageID", "0"), "resultCode"));
		xml = call("deleteGroup", sid, "documentID", doc, "uID", "1", "pageID", "0");
		assertEquals("-100", field(xml, "resultCode"), xml);
		assertEquals("deleteGroup: Comet Group does not exist.", field(xml, "errorMessage"));
		assertNotEquals(md5, field(call("docMD5", sid, "documentID", doc), "xmlresult"));

		assertEquals(open + 1, DocumentFixtures.openedDocs());
		assertEquals("0", field(call("documentClose", sid, "documentID", doc), "resultCode"));
		assertEquals(open, DocumentFixtures.openedDocs());
	}

	@Test
	void invalidSessionAndMissingTemplateAreReported() throws Exception {
		String xml = call("documentGetSpread", "nosuch", "documentID", "x.indd");
		assertEquals("-2", field(xml, "resultCode"), xml);
		xml = call("idsExecTemplate", DocumentFixtures.login(), "recordID", "1,0,0,");
		assertEquals("-3", field(xml, "resultCode"), xml);
		assertEquals("idsExecTemplate: Missing int parameter.", field(xml, "errorMessage"));
	}
}
