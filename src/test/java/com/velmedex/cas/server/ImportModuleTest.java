/*
 * Exercises the ImportModule servlet through its XML answers: logins, reference lists,
 * datasources, methods, profiles, import sets, tasks, runs, logs, filters, filter controls and the
 * XML export of a dataset. call() base64-encodes the operation and every value before sending, and
 * field, attr and idOf pull results out of the answers with regular expressions. importLines
 * builds a profile and a set, writes a CSV into the set's upload folder, starts the run and polls
 * until it ends. DownloadTest and FileUploadTest reuse these static helpers.
 */
package com.velmedex.cas.server;

import static com.velmedex.cas.server.CometServerHarness.b64;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportModuleTest {

	static String sid;

	@BeforeAll
	static void login() throws Exception {
		sid = login("demo");
	}

	static String login(String db) throws Exception {
		// Logs in as admin with an empty password on the named dataset and returns the new session
		// id.
		return field(im("login", "user", "admin", "password", "", "db", db), "sessionID");
	}

	static String call(String servlet, String op, String... kv) throws Exception {
		StringBuilder q = new StringBuilder("/" + servlet + "?operationName=" + b64(op));
		// kv alternates names and values; an odd count makes kv[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			// Names stay plain; values are base64-encoded, then URL-encoded because base64 can
			// contain +, / and =.
			q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(b64(kv[i + 1]), StandardCharsets.UTF_8));
		}
		return CometServerHarness.get().get(q.toString()).body();
	}

	static String im(String op, String... kv) throws Exception {
		return call("ImportModule", op, kv);
	}

	static String field(String xml, String name) {
		// Takes the text of the first <name> element, dropping an optional CDATA wrapper:
		// <sessionID><![CDATA[abc]]></sessionID> gives abc. DOTALL lets the text span lines and
		// the lazy group stops at the first closing tag.
		Matcher m = Pattern.compile("<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + name + ">", Pattern.DOTALL).matcher(xml);
		// A missing element fails the test with the whole answer as message.
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	/** The values of an attribute in every row, in order. */
	static List<String> attr(String xml, String name) {
		List<String> values = new ArrayList<>();
		// The leading whitespace, newline included, stops a name from matching the end of a longer
		// one: id does not match profile_id.
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
		while (m.find()) {
			values.add(m.group(1));
		}
		return values;
	}

	/** The id of the row whose attribute has the value. */
	static String idOf(String xml, String name, String value) {
		// Needs id as the first attribute of the row; [^>]* keeps the search within one row tag
		// and Pattern.quote makes the value literal.
		Matcher m = Pattern.compile("<row id=\"([^\"]*)\"[^>]*\\s" + name + "=\"" + Pattern.quote(value) + "\"").matcher(xml);
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	/**
	 * Makes a profile whose task reads data.csv and an import set of it, writes the lines into its upload folder,
	 * runs it and waits for the end of the run.
	 * @return the set's id, the profile's id and the run's id
	 */
	static String[] importLines(String session, String... lines) throws Exception {
		// A unique label lets the new profile be found again among earlier ones.
		String label = "profile " + System.nanoTime();
		im("insertChangeProfile", "sessionID", session, "label", label, "task_name", "read", "file_name", "data.csv", "sort", "1");
		String profile = idOf(im("getProfile", "sessionID", session), "label", label);
		String set = field(im("insertChangeImportSet", "sessionID", session, "description", label, "profile_id", profile), "xmlresult");
		File dir = new File("target/test-work/upload/imp_" + set);
		dir.mkdirs();
		// The lines go into data.csv in upload/imp_<set>, the file name the profile's task names.
		Files.write(new File(dir, "data.csv").toPath(), List.of(lines));
		String run = field(im("startImport", "sessionID", session, "importSetID", set), "xmlresult");
		// Polls getRunDetail at most 100 times, 100 ms apart, about ten seconds, until the last
		// run is done, error or cancelled; on timeout it returns anyway and the caller's
		// assertions catch it.
		for (int i = 0; i < 100 && !im("getRunDetail", "sessionID", session, "importID", set, "onlyLast", "1").matches("(?s).*status=\"(done|error|cancelled)\".*"); i++) {
			Thread.sleep(100);
		}
		// Callers index the result: 0 is the set, 1 the profile, 2 the run.
		return new String[] { set, profile, run };
	}

	@Test
	void helloLoginAndLists() throws Exception {
		assertEquals("Hello world again", field(im("hello", "p1", "world", "p2", "again"), "xmlresult"));
		String xml = im("login", "user", "admin", "password", "wrong", "db", "demo");
		assertTrue(field(xml, "errorMessage").contains("wrong user or password"), xml);
		assertEquals(List.of("de", "en", "fr"), attr(im("getLanguage", "sessionID", sid), "code"));
		assertEquals(List.of("English"), attr(im("getLanguage", "sessionID", sid, "id", "2"), "name"));
		assertEquals(List.of("AT"), attr(im("getCountry", "sessionID", sid, "id", "2"), "code"));
		// firstEmpty adds a row with an empty id ahead of the clients.
		assertEquals(List.of("", "1"), attr(im("getClient", "sessionID", sid, "firstEmpty", "1"), "id"));
		// The tree grid of node 2 from level 2 gives its three children, all leaves.
		xml = im("getTestXmlFortreeGrid", "nodeID", "2", "fromLevel", "2");
		assertEquals(List.of("2.1", "2.2", "2.3"), attr(xml, "id"));
		assertEquals(List.of("true", "true", "true"), attr(xml, "leaf"));
		assertEquals("-2", field(im("getLanguage", "sessionID", "nosuchsession"), "resultCode"));
	}

	@Test
	void datasourceAndMethodRoundTrips() throws Exception {
		// The name carries the session id so the test finds its own datasource; with imp_exp 1 it
		// is listed when asking with export 1.
		im("insertChangeDatasource", "sessionID", sid, "name", "ds " + sid, "user", "u", "password", "secret", "db_name", "comic", "imp_exp", "1");
		String id = idOf(im("getDatasource", "sessionID", sid, "export", "1"), "name", "ds " + sid);
		// Passing id updates the row instead of making a new one.
		im("insertChangeDatasource", "sessionID", sid, "id", id, "name", "ds2", "user", "u2", "password", "secret", "db_name", "comic");
		String xml = im("getDatasource", "sessionID", sid, "id", id);
		assertEquals(List.of("ds2"), attr(xml, "name"));
		assertEquals(List.of("u2"), attr(xml, "user"));
		// The password is not echoed in the answer.
		assertTrue(!xml.contains("secret"), xml);
		assertEquals("0", field(im("deleteDatasource", "sessionID", sid, "id", id), "resultCode"));
		assertEquals("0", field(im("getDatasource", "sessionID", sid, "id", id), "rows"));
		assertTrue(field(im("deleteDatasource", "sessionID", sid, "id", id), "errorMessage").contains("no imp_datasource with id " + id));

		im("insertChangeimpmethod", "sessionID", sid, "name", "m " + sid, "step1class", "a.Read", "step2class", "b.Map");
		id = idOf(im("getImpmethod", "sessionID", sid), "name", "m " + sid);
		assertEquals(List.of("b.Map"), attr(im("getImpmethod", "sessionID", sid, "id", id), "step2class"));
		im("deleteImpmethod", "sessionID", sid, "id", id);
		assertEquals("0", field(im("getImpmethod", "sessionID", sid, "id", id), "rows"));
	}

	@Test
	void profilesMakeImportSetsWithTheirTask() throws Exception {
		im("insertChangeProfile", "sessionID", sid, "client_id", "1", "label", "L1", "imp_language", "de", "imp_description", "from profile", "task_name", "T1", "file_name", "x.csv");
		String profile = idOf(im("getProfile", "sessionID", sid, "client_id", "1"), "label", "L1");
		// login2 opens a new 36-character session for the profile and returns the profile's rows
		// with it.
		String xml = im("login2", "sessionID", sid, "profileID", profile);
		assertEquals(36, field(xml, "sessionID").length(), xml);
		assertNotEquals(sid, field(xml, "sessionID"));
		assertEquals(List.of("L1"), attr(xml, "label"));
		assertTrue(field(im("login2", "sessionID", sid, "profileID", "999999"), "errorMessage").contains("no import profile"));

		// A set made from a profile takes its description from the profile's imp_description, its
		// language from the call, and gets one task named after the profile's task.
		String set = field(im("insertChangeImportSet", "sessionID", sid, "language", "en", "profile_id", profile), "xmlresult");
		xml = im("getImportSet", "sessionID", sid, "id", set);
		assertEquals(List.of("en"), attr(xml, "language"));
		assertEquals(List.of("from profile"), attr(xml, "description"));
		xml = im("getTask", "sessionID", sid, "importSetId", set);
		assertEquals(List.of("T1"), attr(xml, "task_name"));
		// Attributes come one per line, so the task's index attribute follows a newline.
		assertTrue(xml.contains("\nindex=\"0\"/>"), xml);

		String task = attr(xml, "id").get(0);
		im("insertChangeTask", "sessionID", sid, "id", task, "import_id", set, "task_name", "T2", "sort", "5");
		assertEquals(List.of("T2"), attr(im("getTask", "sessionID", sid, "importSetId", set, "id", task), "task_name"));
		assertTrue(field(im("insertChangeTask", "sessionID", sid, "import_id", "999999"), "errorMessage").contains("no imp_importset"));
		im("deleteTask", "sessionID", sid, "id", task, "importSet_id", set);
		assertEquals("0", field(im("getTask", "sessionID", sid, "importSetId", set), "rows"));

		im("deleteProfile", "sessionID", sid, "id", profile);
		assertEquals("0", field(im("getProfile", "sessionID", sid, "id", profile), "rows"));
		im("deleteImportSet", "sessionID", sid, "id", set);
		assertEquals("0", field(im("getImportSet", "sessionID", sid, "id", set), "rows"));
	}

	@Test
	void importRunRecordsDetailProgressAndLog() throws Exception {
		// Three lines, one of them empty; the run counts 2 records.
		String[] run = importLines(sid, "Lib/Shelf;Book;title;Alpha", "", "Lib;;city;Berlin");
		String xml = im("getRunDetail", "sessionID", sid, "importID", run[0], "onlyLast", "1");
		assertEquals(List.of("done"), attr(xml, "status"), xml);
		assertEquals(List.of("2"), attr(xml, "records"));
		// xmlType 1 gives the same detail as elements instead of attributes.
		assertTrue(im("getRunDetail", "sessionID", sid, "importID", run[0], "xmlType", "1").contains("<status>done</status>"));
		xml = im("getProgress", "sessionID", sid, "importID", run[0]);
		assertEquals(List.of("100"), attr(xml, "percent"), xml);

		String task = attr(im("getTask", "sessionID", sid, "importSetId", run[0]), "id").get(0);
		// A log entry added by hand to the set's task; getLog with rows 2 returns the run's done
		// line and this note, in that order.
		im("insertLog", "sessionID", sid, "log_data", "checked by hand", "log_type", "note", "importtask_id", task);
		xml = im("getLog", "sessionID", sid, "importID", run[0], "rows", "2");
		assertEquals(List.of("Run " + run[2] + " of import set " + run[0] + " done.", "checked by hand"), attr(xml, "log_data"), xml);
		// The Download servlet's CSV of the run holds the task's count line as well.
		String csv = CometServerHarness.get().get("/Download?forImport=1&id=" + run[2]).body();
		assertTrue(csv.startsWith("Index;Log;created on;Log type;") && csv.contains("Task read: 2 records read.;"), csv);

		assertEquals("0", field(im("getXML", "sessionID", sid, "importID", run[0]), "resultCode"));
		// getXML writes the set to tmp/test.xml under the work folder, including its read task.
		assertTrue(Files.readString(new File("target/test-work/tmp/test.xml").toPath()).contains("task_name=\"read\""));
	}

	@Test
	void runningImportsCanBeCancelledButNotDeleted() throws Exception {
		String set = field(im("insertChangeImportSet", "sessionID", sid, "description", "big"), "xmlresult");
		im("insertChangeTask", "sessionID", sid, "import_id", set, "file_name", "big.csv", "task_name", "big");
		List<String> lines = new ArrayList<>();
		// 100000 lines keep the run busy long enough for the second start, the delete and the
		// cancel to find it running.
		for (int i = 0; i < 100000; i++) {
			lines.add("Big;Item " + i + ";n;" + i);
		}
		new File("target/test-work/upload").mkdirs();
		Files.write(new File("target/test-work/upload/big.csv").toPath(), lines);
		String run = field(im("startImport", "sessionID", sid, "importSetID", set), "xmlresult");
		assertTrue(field(im("startImport", "sessionID", sid, "importSetID", set), "errorMessage").contains("running already"));
		assertTrue(field(im("deleteImportSet", "sessionID", sid, "id", set), "errorMessage").contains("is running"));
		assertEquals(run, field(im("cancelImportJob", "sessionID", sid, "importSetID", set), "xmlresult"));
		String xml = "";
		for (int i = 0; i < 100 && !xml.contains("cancelled"); i++) {
			Thread.sleep(100);
			xml = im("getRunDetail", "sessionID", sid, "importID", set);
		}
		assertEquals(List.of("cancelled"), attr(xml, "status"), xml);
		// Fewer records than lines shows the run stopped part way.
		assertTrue(Integer.parseInt(attr(xml, "records").get(0)) < 100000, xml);
		assertTrue(field(im("cancelImportJob", "sessionID", sid, "importSetID", set), "errorMessage").contains("not running"));

		// Removes what the cancelled run wrote into the demo dataset; a dataset name such as ../x
		// is refused as unknown.
		im("deleteFromTargetDB", "sessionID", sid, "dbName", "demo", "importID", set, "onlyInActive", "true");
		assertTrue(field(im("deleteFromTargetDB", "sessionID", sid, "dbName", "../x", "importID", set), "errorMessage").contains("Unknown dataset"));
		// Once the run has ended the set can be deleted, and its run details go with it.
		assertEquals("0", field(im("deleteImportSet", "sessionID", sid, "id", set), "resultCode"));
		assertEquals("0", field(im("getRunDetail", "sessionID", sid, "importID", set), "rows"));
	}

	@Test
	void dataSourceTasksWriteIntoTheirTargetDataset() throws Exception {
		String comic = login("comic");
		// Fills the comic dataset from two lines whose first fields are X and Y.
		String source = importLines(comic, "X;I;a;1", "Y;;b;2")[0];
		im("insertChangeDatasource", "sessionID", sid, "name", "src", "db_name", "comic");
		im("insertChangeDatasource", "sessionID", sid, "name", "dst", "db_name", "summit");
		String xml = im("getDatasource", "sessionID", sid);
		String set = field(im("insertChangeImportSet", "sessionID", sid, "description", "ds"), "xmlresult");
		// The task copies from the src datasource (comic) into dst (summit).
		im("insertChangeTask", "sessionID", sid, "import_id", set, "data_source_id", idOf(xml, "name", "src"), "target_source_id", idOf(xml, "name", "dst"), "task_name", "ds");
		im("startImport", "sessionID", sid, "importSetID", set);
		String summit = login("summit");
		for (int i = 0; i < 100 && !im("getRunDetail", "sessionID", sid, "importID", set).contains("done"); i++) {
			Thread.sleep(100);
		}
		assertTrue(attr(call("PartImportModule", "getListForTree", "sessionID", summit, "panelstatmentID", "55"), "name").containsAll(List.of("X", "Y")));
		// deleteFromTargetDB also removes what the set wrote into summit, so X is gone afterwards.
		im("deleteImportSet", "sessionID", sid, "id", set, "deleteFromTargetDB", "true");
		im("deleteImportSet", "sessionID", comic, "id", source);
		assertTrue(!attr(call("PartImportModule", "getListForTree", "sessionID", summit, "panelstatmentID", "55"), "name").contains("X"));
	}

	@Test
	void filtersSelectImportSets() throws Exception {
		String a = field(im("insertChangeImportSet", "sessionID", sid, "description", "spring catalogue"), "xmlresult");
		String b = field(im("insertChangeImportSet", "sessionID", sid, "description", "autumn catalogue"), "xmlresult");
		// Filters are kept per window and user; bob sees none of ann's filters on w1.
		String filter = attr(im("insertUpdateFilter", "sessionID", sid, "label", "spring", "window", "w1", "user", "ann"), "id").get(0);
		assertEquals(List.of("spring"), attr(im("getFilters", "sessionID", sid, "windowID", "w1", "userName", "ann"), "label"));
		assertEquals("0", field(im("getFilters", "sessionID", sid, "windowID", "w1", "userName", "bob"), "rows"));
		assertTrue(field(im("insertUpdateFilterPos", "sessionID", sid, "filterID", filter, "columnName", "description", "operator", "~", "value", "x"), "errorMessage")
				.contains("operators"));
		im("insertUpdateFilterPos", "sessionID", sid, "filterID", filter, "tableName", "imp_importset", "columnName", "description", "operator", "LIKE", "value", "spring%");
		String pos = attr(im("insertUpdateFilterPos", "sessionID", sid, "filterID", filter, "columnName", "id", "operator", ">=", "value", a), "id").get(0);
		// Operators come back lowercased, and >= is escaped as &gt;= inside the XML attribute.
		assertEquals(List.of("like", "&gt;="), attr(im("getFilterPos", "sessionID", sid, "filterID", filter), "operator"));
		// Both positions apply: description like spring% and id >= a select set a only.
		assertEquals(List.of(a), attr(im("getImportSet", "sessionID", sid, "filter_id", filter), "id"));

		im("deleteFilterPos", "sessionID", sid, "filterID", filter, "posID", pos);
		assertEquals("1", field(im("getFilterPos", "sessionID", sid, "filterID", filter), "rows"));
		im("deleteFilter", "sessionID", sid, "filterID", filter);
		assertEquals("0", field(im("getFilters", "sessionID", sid, "windowID", "w1"), "rows"));
		// With the filter deleted, filter_id restricts nothing and both sets come back.
		assertTrue(attr(im("getImportSet", "sessionID", sid, "filter_id", filter), "id").containsAll(List.of(a, b)));
	}

	@Test
	void filterControlsAndTheirProperties() throws Exception {
		// setFilterControl returns the new control's id; this one has no user, the next one is
		// ann's.
		String id = field(im("setFilterControl", "sessionID", sid, "controlType", "combo", "windowID", "w2", "sort", "2"), "xmlresult");
		im("setFilterControl", "sessionID", sid, "controlType", "text", "windowID", "w2", "sort", "1", "user_name", "ann");
		// ann sees her control and the shared one, ordered by sort; bob sees only the shared one.
		assertEquals(List.of("text", "combo"), attr(im("getFilterControls", "sessionID", sid, "windowID", "w2", "user_name", "ann"), "control_type"));
		assertEquals(List.of("combo"), attr(im("getFilterControls", "sessionID", sid, "windowID", "w2", "user_name", "bob"), "control_type"));
		im("setControlProp", "sessionID", sid, "controlID", id, "propertyName", "width", "propertyValue", "100");
		// Setting the same property again replaces the value rather than adding a row.
		im("setControlProp", "sessionID", sid, "controlID", id, "propertyName", "width", "propertyValue", "120");
		assertEquals(List.of("120"), attr(im("getcontrolProp", "sessionID", sid, "ID", id), "property_value"));
		// Without propertyValue the property is removed.
		im("setControlProp", "sessionID", sid, "controlID", id, "propertyName", "width");
		assertEquals("0", field(im("getcontrolProp", "sessionID", sid, "ID", id), "rows"));
	}

	@Test
	void getXMLfromDBDownloadsTheStandardDatabase() throws Exception {
		// The operation name is base64-encoded by hand here, while the session and dataset name go
		// plain.
		String export = "/ImportModule?operationName=" + b64("getXMLfromDB") + "&sessionID=" + login("summit") + "&dataSourceName=";
		String xml = CometServerHarness.get().get(export + "summit").body();
		// The summit export is an XML document with rows and a placeholders section.
		assertTrue(xml.startsWith("<?xml") && xml.contains("<row id=\"1\" name=\"Product 1 column\"/>") && xml.contains("<placeholders>"), xml);
		// only a session on the dataset exports it
		xml = CometServerHarness.get().get(export + "demo").body();
		assertTrue(xml.startsWith("Error! Session ") && xml.contains(" does not work on dataset 'demo'."), xml);
		xml = CometServerHarness.get().get("/ImportModule?operationName=" + b64("getXMLfromDB") + "&dataSourceName=summit").body();
		assertTrue(xml.startsWith("Error! Invalid session 'null'."), xml);
	}
}
