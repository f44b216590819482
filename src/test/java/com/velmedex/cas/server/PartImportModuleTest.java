/*
 * Imports two sets of lines into the demo dataset once for the whole class, then queries
 * PartImportModule for the second import and checks each node against what the first import wrote.
 * Lines read as container path; infoobject path; attribute path; value, where an empty infoobject
 * puts the attribute on the container and a slash nests. Every call carries the session and import
 * b's id, and the statuses equal, changed and new come from comparing b with a.
 */
package com.velmedex.cas.server;

import static com.velmedex.cas.server.ImportModuleTest.attr;
import static com.velmedex.cas.server.ImportModuleTest.call;
import static com.velmedex.cas.server.ImportModuleTest.field;
import static com.velmedex.cas.server.ImportModuleTest.importLines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Import b is compared with what import a wrote into the same dataset.
 */
class PartImportModuleTest {

	/**
	 * Filled once by importTwice and shared by all tests; only the session and the two imports'
	 * results are kept.
	 */
	static String sid;
	/**
	 * Import a's result; index 1 is used as the profile id in keynamesOfAProfilesImports.
	 */
	static String[] a;
	/**
	 * Import b's result; index 0 is the import id that pim sends with every call.
	 */
	static String[] b;

	@BeforeAll
	static void importTwice() throws Exception {
		sid = ImportModuleTest.login("demo");
		a = importLines(sid, "Shop/Books;Book 1;title;Alpha", "Shop/Books;Book 1;price;10", "Shop;;currency;EUR");
		// Against a, title stays Alpha, price goes from 10 to 12, Book 2 and the nested Chapter
		// with its size/unit attribute are new, and the currency line is left out.
		b = importLines(sid, "Shop/Books;Book 1;title;Alpha", "Shop/Books;Book 1;price;12", "Shop/Books;Book 2;title;Beta", "Shop/Books;Book 1/Chapter;size/unit;cm");
	}

	/**
	 * Puts the four fixed parameters in front of the caller's pairs; for example
	 * pim("getKeynames", "profileID", "7") sends sessionID, sid, importId, b[0], profileID, 7.
	 */
	static String pim(String op, String... kv) throws Exception {
		String[] all = new String[kv.length + 4];
		System.arraycopy(new String[] { "sessionID", sid, "importId", b[0] }, 0, all, 0, 4);
		System.arraycopy(kv, 0, all, 4, kv.length);
		return call("PartImportModule", op, all);
	}

	/** The value of the column in the tree row of that name. */
	private static String column(String xml, String column, String name) {
		// Needs the digits attribute to come before name in the same element; from a row with
		// id1="3" and, later, name="Shop" it returns "3".
		Matcher m = Pattern.compile("\\s" + column + "=\"(\\d+)\"[^>]*name=\"" + name + "\"").matcher(xml);
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	@Test
	void treeListAndContainers() throws Exception {
		// An id1 of 0 asks for the top level, where only Shop appears; passing Shop's id1 then
		// lists its children.
		String xml = pim("getListForTree", "panelstatmentID", "55", "importID", b[0], "id1", "0");
		assertEquals(List.of("Shop"), attr(xml, "name"), xml);
		String shop = column(xml, "id1", "Shop");
		xml = pim("getListForTree", "panelstatmentID", "55", "importID", b[0], "id1", shop);
		assertEquals(List.of("Books"), attr(xml, "name"), xml);
		String filter = attr(call("ImportModule", "insertUpdateFilter", "sessionID", sid, "label", "tree", "window", "tree"), "id").get(0);
		// The filter drops rows whose name is Books, and Books is Shop's only child, so the
		// filtered tree below is empty.
		call("ImportModule", "insertUpdateFilterPos", "sessionID", sid, "filterID", filter, "columnName", "name", "operator", "<>", "value", "Books");
		assertEquals("0", field(pim("getListForTree", "panelstatmentID", "55", "importID", b[0], "id1", shop, "filterID", filter), "rows"));
		// A panel statement id that does not exist is answered with an error message rather than
		// rows.
		assertTrue(field(pim("getListForTree", "panelstatmentID", "12345"), "errorMessage").contains("no panel statement"));

		assertEquals(List.of("equal"), attr(pim("getContainersOfContainer", "id", ""), "status"));
		assertEquals(List.of("Books"), attr(pim("getContainerKeynamesOfContainer", "id", shop), "keyname"));
		assertEquals(List.of("Books"), attr(pim("getContainersOfContainer", "id", shop), "keyname"));
		xml = pim("getAttributeKeynamesOfConatainer", "id", shop);
		// Only the currency line, which is in import a alone, puts an attribute on a container.
		assertEquals(List.of("currency"), attr(xml, "keyname"), xml);
		assertEquals("0", field(pim("getAttributesOfContainer", "id", shop), "rows"));
	}

	@Test
	void infoobjectsAndAttributesComparedWithTheTarget() throws Exception {
		String xml = pim("getInfoobjectsOfContainer", "containerKeyname", "Books");
		assertEquals(List.of("Book 1", "Book 2"), attr(xml, "keyname"), xml);
		// Book 1 is in both imports and counts as equal even though its price changed; Book 2
		// exists only in b.
		assertEquals(List.of("equal", "new"), attr(xml, "status"));
		assertEquals(List.of("Book 2"), attr(pim("getInfoobjectsOfContainer", "containerKeyname", "Books", "infoobjectKeyname", "Book 2"), "keyname"));
		// The first row is Book 1, as asserted above, so these are the ids of Books and Book 1.
		String books = attr(xml, "container_id").get(0);
		String book1 = attr(xml, "id").get(0);
		assertEquals(List.of("Book 1", "Book 2"), attr(pim("getInfoobjectKeynamesOfContainer", "id", books), "keyname"));
		assertEquals(List.of("Book 1", "Book 2"), attr(pim("getInfoobjectKeynamesOfContainerKeyname", "containerKeyname", "Books"), "keyname"));

		xml = pim("getAttributesOfInfoobject", "id", book1);
		// Attributes come ordered by keyname, so price comes before title in each of the lists
		// below.
		assertEquals(List.of("price", "title"), attr(xml, "keyname"), xml);
		assertEquals(List.of("changed", "equal"), attr(xml, "status"));
		assertEquals(List.of("12", "Alpha"), attr(xml, "value"));
		// target_value holds what import a wrote, which is how price is marked changed and title
		// equal.
		assertEquals(List.of("10", "Alpha"), attr(xml, "target_value"));
		assertEquals(List.of("price", "title"), attr(pim("getAttributeKeynamesOfInfoobject", "infoobjectKeyname", "Book 1", "containerKeyname", "Books"), "keyname"));

		xml = pim("getInfoobjectsOfInfoobject", "id", book1);
		assertEquals(List.of("new"), attr(xml, "status"), xml);
		String chapter = attr(xml, "id").get(0);
		assertEquals(List.of("Chapter"), attr(pim("getInfoobjectKeynamesOfInfoobject", "id", book1), "keyname"));
		// Chapter has one attribute, size, whose nested attribute unit comes from the size/unit
		// path in import b.
		String size = attr(pim("getAttributesOfInfoobject", "id", chapter), "id").get(0);
		xml = pim("getAttributesOfAttribute", "id", size);
		assertEquals(List.of("unit"), attr(xml, "keyname"));
		assertEquals(List.of("cm"), attr(xml, "value"));
		assertEquals(List.of("unit"), attr(pim("getAttributesKeynamesOfAttribute", "id", size), "keyname"));
	}

	@Test
	void keynamesOfAProfilesImports() throws Exception {
		// With nodeType container only the two container keys remain; the list is ordered with
		// capitals before lower case.
		assertEquals(List.of("Books", "Shop"), attr(pim("getKeynames", "profileID", a[1], "nodeType", "container"), "key"));
		// Only keys from import a's lines appear; Book 2 and Chapter from import b are absent.
		assertEquals(List.of("Book 1", "Books", "Shop", "currency", "price", "title"), attr(pim("getKeynames", "profileID", a[1]), "key"));
		assertTrue(field(pim("getKeynames", "profileID", a[1], "nodeType", "page"), "errorMessage").contains("Unknown node type"));
	}
}
