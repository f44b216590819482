package com.velmedex.cas.server;

import static com.velmedex.cas.server.PlanningFixtures.call;
import static com.velmedex.cas.server.PlanningFixtures.f;
import static com.velmedex.cas.server.PlanningFixtures.id;
import static com.velmedex.cas.server.PlanningFixtures.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The ToDo servlet: the planning operations, the SQL of the clients, the menu and the projects.
 */
class ToDoTest {

	@Test
	void execDMLSQLInsertsTheMenuThatGetMenuLists() throws Exception {
		String sid = login();
		String xml = call("ToDo", sid, "execDMLSQL", "sql", "INSERT INTO menu_item (id, module_name, label, action, sort) VALUES"
				+ " (11, 'todo', 'Open', 'open()', 2), (12, 'todo', 'New', 'new()', 1), (13, 'import', 'Run', 'run()', 1)");
		assertEquals("3", f(xml, "rows"), xml);
		xml = call("ToDo", sid, "getMenu", "moduleName", "todo");
		assertEquals("2", f(xml, "rows"), xml);
		assertTrue(f(xml, "xmlresult").matches("<rows><row id=\"12\" module_name=\"todo\" label=\"New\".*<row id=\"11\".*</rows>"), xml);
	}

	@Test
	void execDMLSQLReportsAnSQLError() throws Exception {
		String xml = call("ToDo", login(), "execDMLSQL", "sql", "INSERT INTO no_such_table VALUES (1)");
		assertEquals("-1", f(xml, "resultCode"), xml);
		assertTrue(f(xml, "errorMessage").contains("NO_SUCH_TABLE"), xml);
	}

	@Test
	void getSQLResultsAsXMLGivesTheRowsEscaped() throws Exception {
		String xml = call("ToDo", login(), "getSQLResultsAsXML", "sql", "SELECT 6*7 AS answer, 'a<b' AS txt");
		assertEquals("<rows><row answer=\"42\" txt=\"a&lt;b\"/></rows>", f(xml, "xmlresult"), xml);
	}

	@Test
	void helloAndTheComponentInformation() throws Exception {
		assertEquals("<hello>hi &lt;you&gt;</hello>", f(call("ToDo", null, "hello", "hellomsg", "hi <you>"), "xmlresult"));
		assertEquals("Publications", call("ToDo", null, "getComponentName").trim());
		assertEquals("1.0.1131", call("ToDo", null, "getVersion").trim());
		assertEquals("Velmedex", call("ToDo", null, "getProvider").trim());
		assertEquals("com.velmedex.cas.server.publications", call("ToDo", null, "getID").trim());
		String serial = call("ToDo", null, "getSerialNumber").trim();
		assertTrue(call("ToDo", null, "getInfoString").trim().equals("Publications 1.0." + serial + " (Velmedex)"));
		assertTrue(call("ToDo", null, "getBeanInfo").contains("<bean id=\"com.velmedex.cas.server.publications\" name=\"Publications\""));
	}

	@Test
	void publicationTypeInsertUpdateStoresWhatGetPublicationTypesLists() throws Exception {
		String sid = login();
		String type = id(call("ToDo", sid, "publicationTypeInsertUpdate", "id", "", "label", "Catalogue", "keynameOfEntity", "puc_publication"));
		assertTrue(f(call("ToDo", sid, "getPublicationTypes"), "xmlresult").contains("<row id=\"" + type + "\" label=\"Catalogue\" keyname_of_entity=\"puc_publication\"/>"));
		assertEquals(type, id(call("ToDo", sid, "publicationTypeInsertUpdate", "id", type, "label", "Flyer")));
		assertTrue(f(call("ToDo", sid, "getPublicationTypes"), "xmlresult").contains("<row id=\"" + type + "\" label=\"Flyer\" keyname_of_entity=\"puc_publication\"/>"));
	}

	@Test
	void insertUpdatesBuildTheTreeThatGetRessourcesShows() throws Exception {
		String sid = login();
		String pub = id(call("ToDo", sid, "publicationInsertUpdate", "label", "Spring 2027", "sort", "3"));
		String doc = id(call("ToDo", sid, "documentInsertUpdate", "label", "Cover", "publicationID", pub, "handlingKey", "c1"));
		String page = id(call("ToDo", sid, "pageInsertUpdate", "label", "U1", "documentID", doc, "spreadID", "4"));
		String tree = f(call("ToDo", sid, "getRessourcesAsTree"), "xmlresult");
		assertTrue(tree.contains("<publication id=\"" + pub + "\" parentID=\"\" label=\"Spring 2027\" sort=\"3\" active=\"1\" deleted=\"0\"><document id=\""
				+ doc + "\" parentID=\"" + pub + "\" label=\"Cover\" sort=\"0\" active=\"1\" deleted=\"0\"><page id=\"" + page + "\" parentID=\"" + doc
				+ "\" label=\"U1\" sort=\"0\" active=\"1\" deleted=\"0\" spreadID=\"4\"></page></document></publication>"), tree);
		String list = f(call("ToDo", sid, "getRessourcesAsList"), "xmlresult");
		assertTrue(list.contains("<row type=\"page\" id=\"" + page + "\" parentID=\"" + doc + "\" label=\"U1\" sort=\"0\" active=\"1\" deleted=\"0\" level=\"2\"/>"), list);

		// an update keeps what it leaves out
		call("ToDo", sid, "documentInsertUpdate", "id", doc, "label", "Back cover");
		assertTrue(f(call("ToDo", sid, "getRessourcesAsTree"), "xmlresult").contains("<document id=\"" + doc + "\" parentID=\"" + pub + "\" label=\"Back cover\""));
	}

	@Test
	void insertUpdatesCheckWhatTheyReferTo() throws Exception {
		String sid = login();
		String xml = call("ToDo", sid, "documentInsertUpdate", "label", "Lost", "publicationID", "999999");
		assertEquals("-1", f(xml, "resultCode"), xml);
		assertEquals("Publication '999999' not found.", f(xml, "errorMessage"));
		assertEquals("A new page needs a document.", f(call("ToDo", sid, "pageInsertUpdate", "label", "P"), "errorMessage"));
		String a = id(call("ToDo", sid, "publicationInsertUpdate", "label", "A"));
		String b = id(call("ToDo", sid, "publicationInsertUpdate", "label", "B", "publicationID", a));
		xml = call("ToDo", sid, "publicationInsertUpdate", "id", a, "publicationID", b);
		assertTrue(f(xml, "errorMessage").contains("cannot be its parent"), xml);
		assertEquals("-2", f(call("ToDo", "no-session", "getPublicationTypes"), "resultCode"));
	}

	@Test
	void pageNotesAreStoredMovedAndDeleted() throws Exception {
		String sid = login();
		String doc = id(call("ToDo", sid, "documentInsertUpdate", "label", "Notes"));
		String page = id(call("ToDo", sid, "pageInsertUpdate", "label", "1", "documentID", doc));
		String note = id(call("ToDo", sid, "pageNotesInsertUpdate", "txt", "check & fix", "posx", "10", "posy", "20.5", "pageId", page));
		String xml = call("ToDo", sid, "getPageNotes", "pageId", page);
		assertEquals("<rows><row id=\"" + note + "\" page_id=\"" + page + "\" txt=\"check &amp; fix\" posx=\"10.0\" posy=\"20.5\" width=\"0.0\" height=\"0.0\" visible=\"1\"/></rows>",
				f(xml, "xmlresult"));
		assertEquals("1", f(call("ToDo", sid, "changePageNotePosition", "id", note, "posx", "30", "posy", "40"), "rows"));
		call("ToDo", sid, "changePageNoteWindowPosition", "id", note, "posx", "1", "posy", "2", "width", "300", "height", "200", "visible", "0");
		assertTrue(f(call("ToDo", sid, "getPageNotes", "pageId", page), "xmlresult").contains("posx=\"1.0\" posy=\"2.0\" width=\"300.0\" height=\"200.0\" visible=\"0\""));
		assertEquals("0", f(call("ToDo", sid, "deletePageNote", "id", note), "resultCode"));
		assertEquals("0", f(call("ToDo", sid, "getPageNotes", "pageId", page), "rows"));
		assertEquals("Page note '" + note + "' not found.", f(call("ToDo", sid, "deletePageNote", "id", note), "errorMessage"));
	}

	@Test
	void getMasterDocumentsListListsTheMasters() throws Exception {
		String sid = login();
		call("ToDo", sid, "execDMLSQL", "sql", "INSERT INTO puc_document (id, label, ismaster) VALUES (21, 'Master A4', 1), (22, 'Copy', 0)");
		String xml = f(call("ToDo", sid, "getMasterDocumentsList"), "xmlresult");
		assertTrue(xml.contains("<row id=\"21\" label=\"Master A4\""), xml);
		assertTrue(!xml.contains("Copy"), xml);
	}

	@Test
	void addProjectAddsTheProjectThatGetProjectLists() throws Exception {
		String sid = login();
		String project = id(call("ToDo", sid, "addProject", "name", "Autumn campaign"));
		String pub = id(call("ToDo", sid, "publicationInsertUpdate", "label", "Leaflet", "projectID", project));
		String xml = call("ToDo", sid, "getProject", "id", project);
		assertEquals("<projects><container type=\"project\" id=\"" + project + "\" parentID=\"0\" name=\"Autumn campaign\"/><container type=\"publication\" id=\""
				+ pub + "\" parentID=\"" + project + "\" name=\"Leaflet\"/></projects>", f(xml, "xmlresult"));
		assertTrue(f(call("ToDo", sid, "getProject"), "xmlresult").contains("name=\"Autumn campaign\""));
		assertEquals("The project needs a name.", f(call("ToDo", sid, "addProject", "name", ""), "errorMessage"));
	}
}
