package com.velmedex.cas.server;

import static com.velmedex.cas.server.ImportModuleTest.attr;
import static com.velmedex.cas.server.ImportModuleTest.call;
import static com.velmedex.cas.server.ImportModuleTest.field;
import static com.velmedex.cas.server.ImportModuleTest.importLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StandardDBTest {

	static String sid;

	@BeforeAll
	static void login() throws Exception {
		sid = ImportModuleTest.login("demo");
	}

	static String sdb(String op, String... kv) throws Exception {
		return call("StandardDB", op, kv);
	}

	@Test
	void templatesPageTemplatesAndGrids() throws Exception {
		String xml = sdb("getTemplates", "sessionID", sid);
		assertEquals(List.of("- choose template -", "Price table", "Product 1 column", "Product 2 columns"), attr(xml, "name"), xml);
		assertEquals(List.of("", "", "", ""), attr(xml, "preview"));
		xml = sdb("getTemplatesWithPreviews", "sessionID", sid, "search", "PRODUCT");
		assertEquals(List.of("1", "2"), attr(xml, "id"), xml);
		assertEquals(List.of("FileDownload?operationName=getTemplatePreview&amp;templateID=1", ""), attr(xml, "preview"));
		assertEquals(List.of("A4 landscape", "A4 portrait"), attr(sdb("getPageTemplatesWithPreviews", "sessionID", sid), "name"));
		xml = sdb("getGridsWithPreviews", "sessionID", sid, "search", "3");
		assertEquals(List.of("FileDownload?operationName=getPagetemplatePreview&amp;pagetemplateID=1"), attr(xml, "preview"), xml);
		assertEquals("-2", field(sdb("getTemplates", "sessionID", "nosuchsession"), "resultCode"));
	}

	@Test
	void findStatementsPlaceholdersAndSelections() throws Exception {
		assertEquals(List.of("Containers by keyname"), attr(sdb("getAllFindStatments", "sessionID", sid), "name"));
		assertEquals(List.of("Attributes by value"), attr(sdb("getAllFindStatments", "sessionID", sid, "classID", "4"), "name"));
		assertEquals(List.of("Price"), attr(sdb("getPlaceholderName", "sessionID", sid, "placeholderID", "2"), "name"));
		String xml = sdb("insertSelectedItem", "sessionID", sid, "selectionID", "sel", "id1", "7", "stringID", "x", "sort", "1");
		String id = attr(xml, "id").get(0);
		xml = sdb("insertSelectedItem", "sessionID", sid, "selectionID", "sel", "id1", "7", "stringID", "x", "sort", "2", "templateID", "3");
		assertEquals(List.of(id), attr(xml, "id"), xml);
		assertEquals(List.of("2"), attr(xml, "sort"));
		assertTrue(field(sdb("insertSelectedItem", "sessionID", sid, "id1", "seven"), "errorMessage").contains("Invalid id1"));
	}

	@Test
	void compareStructuresOfTwoDatasets() throws Exception {
		String comic = ImportModuleTest.login("comic");
		String summit = ImportModuleTest.login("summit");
		String one = importLines(comic, "Alps;;height;1", "Andes;;height;2")[0];
		String two = importLines(summit, "Andes;;height;3", "Rockies;;height;4")[0];
		String xml = sdb("compareStructures", "sessionID", comic, "sessionID2", summit, "label", "Comic", "label_2", "Summit");
		assertTrue(xml.contains("<compare label=\"Comic\" label_2=\"Summit\" image_url=\"\">"), xml);
		assertEquals(List.of("Alps", "Andes", "Rockies"), attr(xml, "name"));
		assertEquals(List.of("only1", "equal", "only2"), attr(xml, "status"));
		call("ImportModule", "deleteImportSet", "sessionID", comic, "id", one);
		call("ImportModule", "deleteImportSet", "sessionID", summit, "id", two);
	}
}
