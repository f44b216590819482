/*
 * Posts multipart uploads through post, which names the file part and adds extra form fields, then
 * checks where the bytes landed under DocumentFixtures.WORK and which rows were made, using the
 * SQL helpers of FileDownloadTest. One planning session serves every test, and document() reads a
 * registered document back by label and master flag. Query parameters choose the kind of upload:
 * import folders, session images, master documents, publication documents and workflow items.
 */
package com.velmedex.cas.server;

import static com.velmedex.cas.server.FileDownloadTest.dml;
import static com.velmedex.cas.server.FileDownloadTest.sql;
import static com.velmedex.cas.server.FileDownloadTest.value;
import static com.velmedex.cas.server.ImportModuleTest.im;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The FileUpload servlet: the form, and where each kind of upload is stored and registered.
 */
class FileUploadTest {

	static String sid;

	@BeforeAll
	static void login() throws Exception {
		sid = PlanningFixtures.login();
	}

	static String post(String query, String name, String content, String... params) throws Exception {
		// params become extra form fields, given as name and value in turn.
		return CometServerHarness.get().postFile("/FileUpload?" + query, name, content.getBytes(StandardCharsets.UTF_8), params).body();
	}

	static String read(String path) throws Exception {
		return Files.readString(DocumentFixtures.WORK.resolve(path));
	}

	@Test
	void getShowsTheUploadForm() throws Exception {
		String form = DocumentFixtures.text("/FileUpload");
		// The form must post as multipart with a file input named fileName, the part name the
		// answers below report.
		assertTrue(form.contains("enctype=\"multipart/form-data\"") && form.contains("<input type=\"file\" name=\"fileName\""), form);
	}

	@Test
	void plainImportAndSessionImageUploads() throws Exception {
		String r = post("", "plain.txt", "plain", "note", "hi");
		// The answer echoes each form field, then the file part with a .tmp name, the given path
		// and the size in bytes: 5 for "plain".
		assertTrue(r.contains(" Upload Servlet V4.0\nparam; name = note, value = hi\n"), r);
		assertTrue(r.contains("file; name= fileName; filename= plain.txt.tmp, filePath=plain.txt, content type = application/octet-stream, size = 5"), r);
		assertEquals("plain", read("upload/plain.txt"));
		// importID puts the file in a subfolder of that name under upload.
		post("importID=run7", "data.csv", "a;b");
		assertEquals("a;b", read("upload/run7/data.csv"));
		// createDir with a session stores the file in that session's images folder under tmp.
		post("createDir=true&sessionID=" + sid, "pic.png", "image");
		assertEquals("image", read("tmp/" + sid + "/images/pic.png"));
		// a path out of the upload folder is refused
		assertFalse(post("importID=..", "out.txt", "x").contains("filename="));
		// With importID=.. the file would land in the work folder's root, so it must not exist
		// there.
		assertFalse(Files.exists(DocumentFixtures.WORK.resolve("out.txt")));
	}

	@Test
	void importSetUploadWritesTheProfilesDtdBesideTheFile() throws Exception {
		String label = "upload profile " + System.nanoTime();
		im("insertChangeProfile", "sessionID", sid, "label", label, "task_name", "read", "file_name", "data.csv");
		String profile = ImportModuleTest.idOf(im("getProfile", "sessionID", sid), "label", label);
		String set = ImportModuleTest.field(im("insertChangeImportSet", "sessionID", sid, "description", label, "profile_id", profile), "xmlresult");
		// The DTD is tied to the set's profile through imp_dtdxprofile; the upload must then copy
		// its text beside the file.
		dml(sid, "INSERT INTO imp_dtd (dtd_name, dtd) VALUES ('books" + set + ".dtd', '<!ELEMENT book ANY>')");
		String dtd = value(sql(sid, "SELECT id FROM imp_dtd WHERE dtd_name = 'books" + set + ".dtd'"), "id");
		dml(sid, "INSERT INTO imp_dtdxprofile (profile_id, dtd_id) VALUES (" + profile + ", " + dtd + ")");
		post("importSetID=" + set + "&sessionID=" + sid, "data.csv", "Shop;Shoe");
		assertEquals("Shop;Shoe", read("upload/imp_" + set + "/data.csv"));
		assertEquals("<!ELEMENT book ANY>", read("upload/imp_" + set + "/books" + set + ".dtd"));
	}

	@Test
	void aMasterDocumentIsRegisteredDescribedGivenItsStatusAndUploadedAgain() throws Exception {
		// createOnlyMasterDocument stores the upload under a generated UUID in the dataset's
		// master_documents folder and registers it with the given name and description.
		String r = post("parentID=0&createOnlyMasterDocument=true&registerInDB=true&publicationID=0&documentAlterName=Master+M1&documentDescription=first+master&sessionID="
				+ sid, "m1.indd", "v1");
		assertTrue(r.endsWith("file; name= fileName; EMPTY\n"), r);
		// The UUID is 36 hex digits and dashes, taken from the filename= part of the answer.
		String uuid = r.replaceFirst("(?s).*filename= ([0-9a-f-]{36}), filePath=m1.indd.*", "$1");
		assertEquals("v1", read("documents/Demo/master_documents/" + uuid));
		// The LEFT JOIN keeps the document row even when it has no workflow status.
		String row = sql(sid, "SELECT d.id, d.label, d.description, d.ismaster, s.wfm_status_id FROM puc_document d JOIN puc_file f ON f.document_id = d.id"
				+ " LEFT JOIN wfm_status_of_object s ON s.object_id = d.id AND s.table_name = 'puc_document' WHERE f.filename = '" + uuid + "'");
		assertEquals("Master M1", value(row, "label"));
		assertEquals("first master", value(row, "description"));
		assertEquals("1", value(row, "ismaster"));
		assertEquals("4", value(row, "wfm_status_id"));

		// A re-upload takes the stored name in fileName and the document id, and overwrites the
		// file in place.
		r = post("parentID=0&reuploadMasterDocument=true&documentID=" + value(row, "id") + "&fileName=" + uuid + "&sessionID=" + sid, "m1.indd", "v2");
		assertTrue(r.contains("filename= " + uuid + ", filePath=m1.indd"), r);
		assertEquals("v2", read("documents/Demo/master_documents/" + uuid));
		// The old content must survive as exactly one Copy_<digits>_<uuid> file beside it.
		File[] copies = DocumentFixtures.WORK.resolve("documents/Demo/master_documents").toFile().listFiles((d, n) -> n.matches("Copy_\\d+_" + uuid));
		assertEquals(1, copies.length);
		assertEquals("v1", Files.readString(copies[0].toPath()));
		// a name out of the master documents folder is refused
		post("parentID=0&reuploadMasterDocument=true&documentID=" + value(row, "id") + "&fileName=../out.indd&sessionID=" + sid, "m1.indd", "v3");
		// ../out.indd would have resolved to documents/Demo/out.indd.
		assertFalse(Files.exists(DocumentFixtures.WORK.resolve("documents/Demo/out.indd")));

		// a document without a stored file, in a dataset whose master documents folder is not there yet
		r = post("parentID=0&reuploadMasterDocument=true&documentID=424242&fileName=m2.indd&sessionID=" + ImportModuleTest.login("comic"), "m2.indd", "v1");
		assertTrue(r.contains("filename= m2.indd, filePath=m2.indd"), r);
		assertEquals("v1", read("documents/Comic/master_documents/m2.indd"));
	}

	@Test
	void documentsAreStoredAndRegisteredInTheirPublicationWithAMasterCopy() throws Exception {
		// A top publication and a sub-publication; storage paths nest the sub's id under the
		// parent's.
		String pub = PlanningFixtures.id(PlanningFixtures.call("ToDo", sid, "publicationInsertUpdate", "label", "Upload pub"));
		String sub = PlanningFixtures.id(PlanningFixtures.call("ToDo", sid, "publicationInsertUpdate", "label", "Upload sub", "publicationID", pub));
		// parentID=0 stores into the given sub-publication's folder; isMaster also makes a master
		// row and a copy in master_documents.
		String r = post("parentID=0&registerInDB=true&isMaster=true&publicationID=" + sub + "&documentAlterName=Doc+D1&sessionID=" + sid, "d1.indd", "doc one");
		assertTrue(r.contains("file; name= fileName; filename= d1.indd, filePath=d1.indd"), r);
		// The non-master row of the document; the master row is read with flag 1 below.
		String row = document("Doc D1", 0);
		assertEquals(sub, value(row, "publication_id"));
		assertEquals("1", value(row, "wfm_status_id"));
		Path dir = DocumentFixtures.WORK.resolve("documents/Demo/" + pub + "/" + sub).toAbsolutePath();
		// filepath holds the absolute folder, documents/Demo/<pub>/<sub> under the work folder.
		assertEquals(dir.toString(), value(row, "filepath"));
		assertEquals("doc one", Files.readString(dir.resolve(value(row, "filename"))));
		assertEquals("doc one", read("documents/Demo/master_documents/" + value(row, "filename")));
		// A meta file named <id>.indd.meta in the same folder records the document id.
		assertTrue(Files.readString(dir.resolve(value(row, "id") + ".indd.meta")).contains("documentID=" + value(row, "id")));
		// the master reference names the master copy
		assertEquals(value(row, "filename"), value(row, "masterfilename"));
		assertEquals(value(row, "filename"), value(document("Doc D1", 1), "filename"));

		// parentID=-1 with the top publication stores straight into documents/Demo/<pub>, where
		// the meta file is <id>.meta.
		post("parentID=-1&registerInDB=true&publicationID=" + pub + "&documentAlterName=Doc+D2&sessionID=" + sid, "d2.indd", "doc two");
		row = document("Doc D2", 0);
		assertEquals("doc two", read("documents/Demo/" + pub + "/" + value(row, "filename")));
		assertTrue(Files.exists(dir.getParent().resolve(value(row, "id") + ".meta")));
		// an unknown publication: nothing is stored
		assertFalse(post("parentID=-1&registerInDB=true&publicationID=424242&sessionID=" + sid, "d3.indd", "x").contains("filename="));
	}

	@Test
	void anUploadIsStoredWhileAnotherOneEnds() throws Exception {
		// A fresh boundary that does not occur in the bodies; the request is written by hand to
		// control when each part arrives.
		String boundary = "slow" + System.nanoTime();
		byte[] param = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nslow\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] file = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileName\"; filename=\"slow.txt\"\r\n\r\nslow\r\n--" + boundary + "--\r\n")
				.getBytes(StandardCharsets.UTF_8);
		post("", "quick.txt", "first"); // the servlet is up before the slow upload starts
		URI uri = URI.create(CometServerHarness.get().base + "/FileUpload");
		try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
			OutputStream out = socket.getOutputStream();
			// Content-Length covers both parts up front, so the server keeps reading until the
			// file part comes; Connection: close lets readAllBytes end once the answer is
			// complete.
			out.write(("POST " + uri.getPath() + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\nContent-Type: multipart/form-data; boundary=" + boundary
					+ "\r\nContent-Length: " + (param.length + file.length) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(param);
			out.flush();
			// The pause lets the server start on the half-sent request before the other upload
			// runs.
			Thread.sleep(500);
			// the file part of this upload is sent when another upload has ended
			post("", "quick.txt", "quick");
			out.write(file);
			out.flush();
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

			assertTrue(answer.contains("filename= slow.txt.tmp"), answer);
		}
		assertEquals("slow", read("upload/slow.txt"));
		// quick.txt was first written with "first"; reading "quick" shows the second upload
		// finished while the slow one was still open.
		assertEquals("quick", read("upload/quick.txt"));
	}

	@Test
	void aPageOfAnUploadedDocumentWithoutStoredPreviewIsDrawnByTheRenderer() throws Exception {
		String pub = PlanningFixtures.id(PlanningFixtures.call("ToDo", sid, "publicationInsertUpdate", "label", "Preview pub"));
		post("parentID=-1&registerInDB=true&publicationID=" + pub + "&documentAlterName=Doc+P1&sessionID=" + sid, "p1.indd",
				new String(DocumentFixtures.document(200, 300, "P1"), StandardCharsets.UTF_8));
		// A page row with a fixed id and no preview row, so getPreview must ask the renderer.
		dml(sid, "INSERT INTO puc_page (id, document_id, sort) VALUES (7002001, " + value(document("Doc P1", 0), "id") + ", 0)");
		byte[] preview = DocumentFixtures.bytes("/FileDownload?operationName=getPreview&sessionID=" + sid + "&width=60&height=60&type=page&id=7002001").body();
		// 200x300 fitted into 60x60 scales by 0.2, giving 40x60.
		assertEquals("40x60", DocumentFixtures.size(preview));
		PlanningFixtures.call("Publications", sid, "documentClose", "documentID", "Doc P1");
	}

	@Test
	void anUploadWithAWorkflowProcessGetsItsWorkItem() throws Exception {
		String pub = PlanningFixtures.id(PlanningFixtures.call("ToDo", sid, "publicationInsertUpdate", "label", "Workflow pub"));
		post("parentID=-1&registerInDB=true&addWorkflow=true&processId=2&publicationID=" + pub + "&documentAlterName=Doc+W1&sessionID=" + sid, "w1.indd", "w1");
		String doc = value(document("Doc W1", 0), "id");
		String item = sql(sid, "SELECT wfm_process_id, started FROM wfm_workitem WHERE table_name = 'puc_document' AND object_id = " + doc);
		assertEquals("2", value(item, "wfm_process_id"));
		assertEquals("0", value(item, "started"));

		// An unknown process still registers the document but adds no work item; the failure shows
		// only in the server log.
		post("parentID=-1&registerInDB=true&addWorkflow=true&processId=424242&publicationID=" + pub + "&documentAlterName=Doc+W2&sessionID=" + sid, "w2.indd", "w2");
		doc = value(document("Doc W2", 0), "id");
		assertEquals("<rows></rows>", sql(sid, "SELECT id FROM wfm_workitem WHERE object_id = " + doc));
		// The harness collects the server log, so the exception text is matched there.
		assertTrue(CometServerHarness.get().log.contains("Exception: Workflow process '424242' not found."), String.join("\n", CometServerHarness.get().log));
	}

	/** The document with that label and master flag, with its file and workflow status. */
	private static String document(String label, int master) throws Exception {
		// The LEFT JOIN keeps documents without a workflow status; value() then reads the first
		// matching row.
		return sql(sid, "SELECT d.id, d.publication_id, f.filepath, f.filename, f.masterfilename, s.wfm_status_id FROM puc_document d JOIN puc_file f"
				+ " ON f.document_id = d.id LEFT JOIN wfm_status_of_object s ON s.object_id = d.id WHERE d.label = '" + label + "' AND d.ismaster = " + master);
	}
}
