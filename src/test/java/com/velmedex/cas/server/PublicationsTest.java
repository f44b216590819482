package com.velmedex.cas.server;

import static com.velmedex.cas.server.PlanningFixtures.call;
import static com.velmedex.cas.server.PlanningFixtures.f;
import static com.velmedex.cas.server.PlanningFixtures.id;
import static com.velmedex.cas.server.PlanningFixtures.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The Publications servlet: the publication tree and lists, the panel statements, registration, the caches and the
 * operations on documents that the InDesign Server stand-in renders.
 */
class PublicationsTest {

	private static String p(String sid, String operation, String... params) throws Exception {
		return call("Publications", sid, operation, params);
	}

	/** A publication "Root" holding an inactive publication "Sub" (with a document) and a deleted and a plain document. */
	private static String[] planning(String sid) throws Exception {
		String root = id(p(sid, "publicationInsertUpdate", "label", "Root"));
		String sub = id(p(sid, "publicationInsertUpdate", "label", "Sub", "publicationID", root, "active", "0"));
		String gone = id(p(sid, "documentInsertUpdate", "label", "Gone", "publicationID", root, "deleted", "1"));
		String doc = id(p(sid, "documentInsertUpdate", "label", "Doc", "publicationID", root, "sort", "2"));
		String subDoc = id(p(sid, "documentInsertUpdate", "label", "SubDoc", "parentID", sub));
		return new String[] { root, sub, gone, doc, subDoc };
	}

	@Test
	void theSharedPlanningOperationsAnswerHereToo() throws Exception {
		String sid = login();
		assertEquals("<hello>x</hello>", f(p(sid, "hello", "hellomsg", "x"), "xmlresult"));
		assertEquals("1.0.4.0.1", p(null, "getVersion").trim());
		assertEquals("Publications", p(null, "getComponentName").trim());
		assertEquals("0", f(p(sid, "getMenu", "moduleName", "none"), "rows"));
		assertEquals("1", f(p(sid, "getSQLResultsAsXML", "sql", "SELECT 1 AS one"), "rows"));
		assertEquals("-1", f(p(sid, "execDMLSQL", "sql", "DELETE FROM nothing"), "resultCode"));
		String note = p(sid, "pageNotesInsertUpdate", "txt", "t", "pageId", "424242");
		assertEquals("Page '424242' not found.", f(note, "errorMessage"));
		assertTrue(f(p(sid, "getPublicationTypes"), "xmlresult").startsWith("<rows>"));
		assertEquals("0", f(p(sid, "getCachedDocumentList"), "resultCode"));
	}

	@Test
	void getPublicationTreeFiltersInactiveAndDeletedObjects() throws Exception {
		String sid = login();
		String[] o = planning(sid);
		String tree = f(p(sid, "getPublicationTree", "parentID", o[0]), "xmlresult");
		assertEquals("<rows><document id=\"" + o[3] + "\" parentID=\"" + o[0] + "\" label=\"Doc\" sort=\"2\" active=\"1\" deleted=\"0\"></document></rows>", tree);
		String all = p(sid, "getPublicationTree", "parentID", o[0], "onlyactive", "0", "withdeleted", "1");
		assertEquals("4", f(all, "rows"), all);
		assertTrue(f(all, "xmlresult").contains("label=\"SubDoc\""), all);
		all = p(sid, "getPublicationTree", "parentID", o[0], "onlyactive", "0", "itemType", "publication");
		assertEquals("1", f(all, "rows"), all);
		assertEquals("1", f(p(sid, "getPublicationTree", "parentID", o[0], "childID", o[3]), "rows"));
	}

	@Test
	void updateFieldOfPublicationObjectSetsOneColumn() throws Exception {
		String sid = login();
		String[] o = planning(sid);
		assertEquals("0", f(p(sid, "updateFieldOfPublicationObject", "objectName", "document", "objectID", o[3], "fieldName", "label", "fieldValue", "Renamed"), "resultCode"));
		assertTrue(f(p(sid, "getPublicationTree", "parentID", o[0]), "xmlresult").contains("label=\"Renamed\""));
		String xml = p(sid, "updateFieldOfPublicationObject", "objectName", "document", "objectID", o[3], "fieldName", "label; DROP TABLE puc_page", "fieldValue", "x");
		assertEquals("-1", f(xml, "resultCode"), xml);
	}

	@Test
	void getOnlyPublicationTreeGetOnlyDocumentListAndGetWindowBody() throws Exception {
		String sid = login();
		String[] o = planning(sid);
		String xml = p(sid, "getOnlyPublicationTree", "publicationID", o[0]);
		assertEquals("<rows><row type=\"publication\" id=\"" + o[1] + "\" parentID=\"" + o[0] + "\" label=\"Sub\" sort=\"0\" active=\"0\" deleted=\"0\" level=\"0\"/></rows>",
				f(xml, "xmlresult"));
		xml = f(p(sid, "getOnlyDocumentList", "publicationID", o[0]), "xmlresult");
		assertTrue(xml.contains("label=\"Doc\"") && !xml.contains("SubDoc") && !xml.contains("Gone"), xml);
		assertTrue(f(p(sid, "getOnlyDocumentList", "publicationID", o[0], "isBranch", "true"), "xmlresult").contains("label=\"SubDoc\""));
		assertEquals("0", f(p(sid, "getOnlyDocumentList", "publicationID", o[0], "onlyExist", "true"), "rows"));
		assertEquals("<rows><row type=\"document\" id=\"" + o[3] + "\" parentID=\"" + o[0] + "\" label=\"Doc\"/></rows>",
				f(p(sid, "getWindowBody", "type", "document", "publicationID", o[0]), "xmlresult"));
		assertEquals("-100", f(p(sid, "getWindowBody", "type", "other"), "resultCode"));
	}

	@Test
	void getOnlySpreadListGroupsThePagesBySpread() throws Exception {
		String sid = login();
		String doc = planning(sid)[3];
		p(sid, "pageInsertUpdate", "label", "2", "documentID", doc, "sort", "2", "spreadID", "1");
		p(sid, "pageInsertUpdate", "label", "1", "documentID", doc, "sort", "1", "spreadID", "0");
		p(sid, "pageInsertUpdate", "label", "3", "documentID", doc, "sort", "3", "spreadID", "1");
		String xml = p(sid, "getOnlySpreadList", "documentID", doc);
		assertEquals("<rows><row type=\"spread\" id=\"0\" parentID=\"" + doc + "\" label=\"1\" sort=\"1\" pages=\"1\"/><row type=\"spread\" id=\"1\" parentID=\""
				+ doc + "\" label=\"2-3\" sort=\"2\" pages=\"2\"/></rows>", f(xml, "xmlresult"));
		assertEquals("2", f(p(sid, "getWindowBody", "type", "spread", "documentID", doc), "rows"));
	}

	@Test
	void getDocumentListForPreviewFindsTheDocumentsOfARecord() throws Exception {
		String sid = login();
		String[] o = planning(sid);
		p(sid, "execDMLSQL", "sql", "INSERT INTO puc_document_record VALUES (" + o[3] + ", '77', '1', '0', 'shoe'), (" + o[2] + ", '77', '1', '0', 'shoe')");
		String xml = p(sid, "getDocumentList", "forpreview", "1", "id1", "77", "stringID", "shoe");
		assertEquals("<rows><row type=\"document\" id=\"" + o[3] + "\" parentID=\"" + o[0] + "\" label=\"Doc\" sort=\"2\" active=\"1\" deleted=\"0\"/></rows>",
				f(xml, "xmlresult"));
		assertEquals("0", f(p(sid, "getDocumentList", "forpreview", "1", "id1", "78"), "rows"));
		assertEquals("", f(p(sid, "getDocumentList", "id1", "77"), "xmlresult"));
	}

	@Test
	void setUserPropertyShowsInGetScopeAndPingAnswers() throws Exception {
		String sid = login();
		assertEquals("0", f(p(sid, "setUserProperty", "key", "color", "value", "blue"), "resultCode"));
		assertEquals("<rows><row name=\"login\" value=\"admin\"/><row name=\"dataset\" value=\"demo\"/><row name=\"datasetLabel\" value=\"Demo\"/>"
				+ "<row name=\"color\" value=\"blue\"/></rows>", f(p(sid, "getScope"), "xmlresult"));
		assertEquals("connection ping, sessionid=" + sid, p(sid, "ping").trim());
		assertEquals("<rows></rows>", f(p(sid, "getUploadedImgList"), "xmlresult"));
	}

	@Test
	void execPanelstatementRunsTheStoredStatementWithTheRequestParameters() throws Exception {
		String sid = login();
		String[] o = planning(sid);
		p(sid, "execDMLSQL", "sql", "MERGE INTO puc_panelstatement KEY(id) VALUES (31, 'SELECT id, label, publication_id FROM puc_publication WHERE label LIKE :prefix'),"
				+ " (32, 'SELECT :sessionID AS s')");
		String xml = p(sid, "execPanelstatement", "panelStatementID", "31", "prefix", "Sub", "whereKey", "publication_id", "whereValue", o[0]);
		assertEquals("<execPanelStatement>&lt;rows&gt;&lt;row id=\"" + o[1] + "\" label=\"Sub\" publication_id=\"" + o[0] + "\"/&gt;&lt;/rows&gt;</execPanelStatement>",
				f(xml, "xmlresult"));
		String subSub = id(p(sid, "publicationInsertUpdate", "label", "SubSub", "publicationID", o[1]));
		xml = p(sid, "execPanelstatement", "panelStatementID", "31", "prefix", "Sub%", "whereKey", "publication_id", "whereValue", o[0], "recursive", "true");
		assertTrue(f(xml, "xmlresult").contains("label=\"Sub\" publication_id=\"" + o[0] + "\"&gt;&lt;row id=\"" + subSub + "\" label=\"SubSub\""), xml);
		// the control parameters are not the statement's
		assertEquals("Parameter 'sessionID' of panel statement 32 is missing.", f(p(sid, "execPanelstatement", "panelStatementID", "32"), "errorMessage"));
	}

	@Test
	void getNextIdsCountsUp() throws Exception {
		String sid = login();
		long a = Long.parseLong(id(p(sid, "getNextIds")));
		assertTrue(Long.parseLong(id(p(sid, "getNextIds"))) > a);
	}

	@Test
	void listsComeFromTheCacheUntilCleanCache() throws Exception {
		String sid = login();
		String root = planning(sid)[0];
		assertEquals("1", f(p(sid, "getOnlyDocumentList", "publicationID", root), "rows"));
		p(sid, "execDMLSQL", "sql", "INSERT INTO puc_document (id, label, publication_id) VALUES (NEXT VALUE FOR puc_seq, 'Direct', " + root + ")");
		assertEquals("1", f(p(sid, "getOnlyDocumentList", "publicationID", root), "rows"));
		assertEquals("<html><body><b>Succes</b>\nClean Cache done.</body></html>", p(null, "cleanCache").trim());
		assertEquals("2", f(p(sid, "getOnlyDocumentList", "publicationID", root), "rows"));
	}

	// ----------------------------------------------------------------------
	// registered documents and the operations on them
	// ----------------------------------------------------------------------

	/** Three pages (spread 0: 200x300; spread 1: two pages of 400x300) with a text, a table and an image frame. */
	private static String document(String name) throws Exception {
		Path file = Paths.get("target/test-work/documents/planning", name).toAbsolutePath();
		Files.createDirectories(file.getParent());
		Files.write(file, ("standin-document\npage\t200\t300\t0\t\npage\t400\t300\t1\t\npage\t400\t300\t1\t\n"
				+ "frame\t1\t0\ttext\t10\t10\t100\t50\t0\t0\t\t\t0\tHello\nframe\t2\t1\ttable\t10\t10\t100\t50\t0\t0\t\t\t0\t\n"
				+ "frame\t3\t2\timage\t10\t10\t100\t50\t0\t0\t\t\t0\t\n").getBytes(StandardCharsets.UTF_8));
		return file.toString();
	}

	private static String png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		StringBuilder hex = new StringBuilder();
		for (byte b : out.toByteArray()) {
			hex.append(String.format("%02X", b));
		}
		return "X'" + hex + "'";
	}

	@Test
	void registerInPublicationsDatabaseAndDocumentDuplicate() throws Exception {
		String sid = login();
		String root = planning(sid)[0];
		String path = document("register.indd");
		assertEquals("1", f(p(sid, "registerInPublicationsDatabase", "documentID", path, "publicationID", root), "rows"));
		assertTrue(f(p(sid, "getOnlyDocumentList", "publicationID", root, "onlyExist", "true"), "xmlresult").contains("label=\"" + path + "\""));
		assertEquals("0", f(p(sid, "registerInPublicationsDatabase", "documentID", path, "publicationID", root), "rows"));
		assertEquals("DocumentID is null.", f(p(sid, "registerInPublicationsDatabase", "publicationID", root), "errorMessage"));
		assertEquals("-2", f(p(sid, "registerInPublicationsDatabase", "documentID", path), "resultCode"));

		String xml = p(sid, "documentDuplicate", "documentID", path, "newDocumentID", "copies/register-copy.indd");
		assertEquals("copies/register-copy.indd", f(xml, "xmlresult"));
		xml = p(sid, "getSQLResultsAsXML", "sql", "SELECT d.masterdocument_id = f.id AS derived FROM puc_document d, puc_file f"
				+ " WHERE d.label = 'copies/register-copy.indd' AND f.filename = 'register.indd'");
		assertEquals("<rows><row derived=\"TRUE\"/></rows>", f(xml, "xmlresult"));
		assertTrue(f(p(sid, "documentExist", "documentID", "copies/register-copy.indd"), "xmlresult").endsWith("\ntrue</documentExist>"));
		assertTrue(p(sid, "documentGetElements", "documentID", "copies/register-copy.indd").contains("Hello"));
		p(sid, "documentClose", "documentID", "copies/register-copy.indd");
		xml = p(sid, "documentDuplicate", "documentID", path, "newDocumentID", "copies/register-copy.indd");
		assertEquals("It was not possible to copy " + path + " to copies/register-copy.indd", f(xml, "errorMessage"));
		// no master file to copy
		xml = p(sid, "documentDuplicate", "documentID", path + ".missing.indd", "newDocumentID", "copies/missing-copy.indd");
		assertEquals("It was not possible to copy " + path + ".missing.indd to copies/missing-copy.indd", f(xml, "errorMessage"));
	}

	@Test
	void aSessionReachesOnlyTheDocumentsOfItsDataset() throws Exception {
		String demo = login();
		String comic = f(call("ToDo", null, "login", "user", "admin", "password", "", "db", "comic"), "sessionID");
		String one = document("one-page.indd");
		Files.writeString(Paths.get(one), "standin-document\npage\t200\t300\t0\t\n");
		p(demo, "execDMLSQL", "sql", "INSERT INTO puc_file (id, filename, filepath) VALUES (7001058, 'same.indd', '" + Paths.get(document("same.indd")).getParent() + "')");
		p(comic, "execDMLSQL", "sql", "INSERT INTO puc_file (id, filename, filepath) VALUES (7001058, 'one-page.indd', '" + Paths.get(one).getParent() + "')");
		assertEquals("<pageCount>3</pageCount>", f(p(demo, "documentGetPageCount", "documentID", "7001058"), "xmlresult"));
		assertEquals("<pageCount>1</pageCount>", f(p(comic, "documentGetPageCount", "documentID", "7001058"), "xmlresult"));
		assertEquals("0", f(p(comic, "documentClose", "documentID", "7001058"), "resultCode"));
		assertEquals("0", f(p(demo, "documentClose", "documentID", "7001058"), "resultCode"));
	}

	@Test
	void theDocumentOperationsAnswerFromTheRenderer() throws Exception {
		String sid = login();
		String doc = document("ops.indd");
		assertTrue(f(p(sid, "documentExist", "documentID", doc), "xmlresult").endsWith("\ntrue</documentExist>"));
		assertTrue(f(p(sid, "documentExist", "documentID", doc + ".missing.indd"), "xmlresult").endsWith("\nfalse</documentExist>"));
		assertEquals("<pageCount>3</pageCount>", f(p(sid, "documentGetPageCount", "documentID", doc), "xmlresult"));
		assertEquals("3", f(p(sid, "documentGetPagesList", "documentID", doc), "rows"));
		assertEquals("2", f(p(sid, "spreadGetPageCount", "documentID", doc, "spreadSequenceNo", "1"), "xmlresult"));
		assertEquals("1", f(p(sid, "spreadGetPageCount", "documentID", doc, "pageSequenceNo", "1"), "xmlresult"));
		String size = p(sid, "getPageSize", "documentID", doc, "pageID", "1");
		assertEquals("<page id=\"1\">\n<width>400.0</width><height>300.0</height></page>", f(size, "xmlresult"), size);
		assertEquals("<spread id=\"1\">\n<width>800</width><height>300</height></spread>", f(p(sid, "getSpreadSize", "documentID", doc, "spreadID", "1"), "xmlresult"));
		assertEquals("-1", f(p(sid, "getSpreadSize", "documentID", doc, "spreadID", "5"), "resultCode"));

		assertEquals("true", f(p(sid, "elementSetValue", "documentID", doc, "elementID", "1", "paragraph", "-1", "value", "World"), "xmlresult"));
		assertEquals("true", f(p(sid, "elementSetCellValue", "documentID", doc, "tableID", "2", "col", "1", "row", "0", "value", "9.99"), "xmlresult"));
		assertEquals("true", f(p(sid, "elementSetImagePath", "documentID", doc, "elementID", "3", "path", "shoe.jpg"), "xmlresult"));
		assertEquals("false", f(p(sid, "elementSetImagePath", "documentID", doc, "elementID", "1", "path", "shoe.jpg"), "xmlresult"));
		String elements = p(sid, "documentGetElements", "documentID", doc);
		assertTrue(elements.startsWith("<elements>") && elements.contains("World") && elements.contains("shoe.jpg"), elements);
		String spread = f(p(sid, "spreadGetElements", "documentID", doc, "spreadIndex", "1"), "xmlresult");
		assertTrue(spread.contains("uid=\"2\"") && spread.contains("uid=\"3\"") && !spread.contains("uid=\"1\""), spread);

		assertEquals(200.0 / 300, Double.parseDouble(f(p(sid, "pageGetProportion", "documentID", doc, "pageID", "0"), "xmlresult")), 0.02);
		assertEquals(800.0 / 300, Double.parseDouble(f(p(sid, "spreadGetProportion", "documentID", doc, "spreadID", "1", "type", "id"), "xmlresult")), 0.02);
		assertEquals("0", f(p(sid, "documentClose", "documentID", doc), "resultCode"));
	}

	@Test
	void spreadGetProportionReadsTheStoredPagePreviewsFirst() throws Exception {
		String sid = login();
		String doc = document("stored.indd");
		p(sid, "registerInPublicationsDatabase", "documentID", doc, "publicationID", "0");
		String docID = f(p(sid, "getSQLResultsAsXML", "sql", "SELECT document_id FROM puc_file WHERE filename = 'stored.indd'"), "xmlresult")
				.replaceAll("\\D", "");
		p(sid, "execDMLSQL", "sql", "INSERT INTO puc_page (id, document_id, sort, spread_id) VALUES (9001, " + docID + ", 1, 1), (9002, " + docID + ", 2, 1)");
		p(sid, "execDMLSQL", "sql", "INSERT INTO puc_preview (id, puc_page_id, preview) VALUES (9101, 9001, " + png(100, 150) + "), (9102, 9002, " + png(50, 150) + ")");
		assertEquals(150.0 / 150, Double.parseDouble(f(p(sid, "spreadGetProportion", "documentID", doc, "spreadID", "1", "type", "db"), "xmlresult")), 0.001);
		assertEquals(1.0, Double.parseDouble(f(p(sid, "spreadGetProportion", "documentID", doc, "spreadID", "1"), "xmlresult")), 0.001);
		// no stored preview for spread 0: mixed asks the renderer, db gives the default
		assertEquals(200.0 / 300, Double.parseDouble(f(p(sid, "spreadGetProportion", "documentID", doc, "spreadID", "0"), "xmlresult")), 0.02);
		assertEquals("1.4141414141414141", f(p(sid, "spreadGetProportion", "documentID", doc, "spreadID", "0", "type", "db"), "xmlresult"));
		assertFalse(f(p(sid, "spreadGetProportion", "documentID", doc, "spreadID", "x", "type", "id"), "resultCode").equals("0"));
		assertEquals("0", f(p(sid, "documentClose", "documentID", doc), "resultCode"));
	}
}
