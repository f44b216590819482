/*
 * Builds one publication with a registered document once in planning(), adds page and preview rows
 * by hand, and every test reads that shared state through the static fields; close() releases the
 * document after the last test. The sql, dml and value helpers run SQL through the Publications
 * servlet and read values out of its XML answers; FileUploadTest reuses them and DownloadTest
 * reuses header. Image sizes are compared as WxH strings, so each case traces how an image was
 * scaled or joined.
 */
package com.velmedex.cas.server;

import static com.velmedex.cas.server.CometServerHarness.b64;
import static com.velmedex.cas.server.DocumentFixtures.bytes;
import static com.velmedex.cas.server.DocumentFixtures.size;
import static com.velmedex.cas.server.DocumentFixtures.text;
import static com.velmedex.cas.server.PlanningFixtures.call;
import static com.velmedex.cas.server.PlanningFixtures.f;
import static com.velmedex.cas.server.PlanningFixtures.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The FileDownload servlet: files of the upload and tmp folders, documents, PDFs and the previews of pages,
 * spreads, documents, publications and templates.
 */
class FileDownloadTest {

	/**
	 * Planning session shared by every test; sent plain in most queries and base64-encoded where
	 * base64 is set.
	 */
	static String sid;

	/** a publication with a registered three-page document (spread 0: page c, spread 1: pages a and b) */
	static String pub, doc, docID, fileID, a, b, c;

	@BeforeAll
	static void planning() throws Exception {
		sid = PlanningFixtures.login();
		pub = id(call("ToDo", sid, "publicationInsertUpdate", "label", "FD publication"));
		// The document text has three page lines and one text frame holding "Spread text", which
		// getDocument and documentGeneratePDF look for.
		doc = DocumentFixtures.write("documents/fd/spreads.indd", ("standin-document\npage\t200\t300\t0\t\npage\t400\t300\t1\t\n"
				+ "page\t400\t300\t1\t\nframe\t1\t0\ttext\t10\t10\t100\t50\t0\t0\t\t\t0\tSpread text\n").getBytes(StandardCharsets.UTF_8))
				.toAbsolutePath().toString();
		call("Publications", sid, "registerInPublicationsDatabase", "documentID", doc, "publicationID", pub);
		// The registered file is found by its name; its row gives both the puc_file id and the
		// document id.
		String file = sql(sid, "SELECT id, document_id FROM puc_file WHERE filename = 'spreads.indd'");
		docID = value(file, "document_id");
		fileID = value(file, "id");
		// the renderer knows the document by its puc_file id, which the document's label holds
		dml(sid, "UPDATE puc_document SET label = '" + fileID + "' WHERE id = " + docID);
		// Page ids are derived from the document id so pages of different documents do not clash:
		// docID 12 gives base 6,000,120 and pages 6,000,121 to 6,000,123.
		long base = 6_000_000 + Long.parseLong(docID) * 10;
		a = String.valueOf(base + 1);
		b = String.valueOf(base + 2);
		c = String.valueOf(base + 3);
		// Pages a and b sort 1 and 2 in spread 1; page c sorts 0 in spread 0.
		dml(sid, "INSERT INTO puc_page (id, document_id, sort, spread_id) VALUES (" + a + ", " + docID + ", 1, 1), (" + b + ", " + docID + ", 2, 1), ("
				+ c + ", " + docID + ", 0, 0)");
		// Only a (150x100) and b (50x100) get stored previews; c has none, which the fallback
		// cases rely on.
		dml(sid, "INSERT INTO puc_preview (id, puc_page_id, preview) VALUES (" + a + ", " + a + ", " + png(150, 100) + "), (" + b + ", " + b + ", "
				+ png(50, 100) + ")");
	}

	@AfterAll
	static void close() throws Exception {
		call("Publications", sid, "documentClose", "documentID", fileID);
	}

	static String sql(String session, String query) throws Exception {
		return f(call("Publications", session, "getSQLResultsAsXML", "sql", query), "xmlresult");
	}

	static void dml(String session, String statement) throws Exception {
		String xml = call("Publications", session, "execDMLSQL", "sql", statement);
		// A resultCode other than 0 fails the test at once, with the whole answer as message.
		assertEquals("0", f(xml, "resultCode"), xml);
	}

	/** The value of a column in the first row of a getSQLResultsAsXML answer. */
	static String value(String rows, String column) {
		// The leading space keeps a column from matching inside a longer name: " id=" does not
		// match document_id=.
		assertTrue(rows.contains(" " + column + "=\""), rows);
		// The lazy (?s).*? stops at the first occurrence, so with several rows the first row's
		// value is returned.
		return rows.replaceFirst("(?s).*? " + column + "=\"([^\"]*)\".*", "$1");
	}

	/**
	 * Encodes a blank RGB image of w by h as PNG and returns it as an SQL hex literal X'..' for a
	 * preview blob.
	 */
	static String png(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
		StringBuilder hex = new StringBuilder("X'");
		for (byte x : out.toByteArray()) {
			// %02X writes each byte as two uppercase hex digits; a negative byte such as -1
			// becomes FF.
			hex.append(String.format("%02X", x));
		}
		return hex + "'";
	}

	static String header(HttpResponse<?> r, String name) {
		return r.headers().firstValue(name).orElse("");
	}

	@Test
	void getFileServesTheUploadAndTmpFoldersWithTheirMimeTypes() throws Exception {
		DocumentFixtures.write("upload/fd/logo.ai", "%!PS logo".getBytes(StandardCharsets.UTF_8));
		DocumentFixtures.write("upload/fd/deck.wbxml", new byte[] { 3, 1 });
		// Without parentID the name is resolved in the upload folder, as with parentID=-1 below.
		HttpResponse<byte[]> r = bytes("/FileDownload?operationName=getFile&fileName=fd/logo.ai&sessionID=" + sid);
		assertEquals("%!PS logo", new String(r.body(), StandardCharsets.UTF_8));
		assertEquals("application/postscript", header(r, "Content-Type"));
		assertTrue(header(r, "Content-Disposition").startsWith("attachment; filename=logo.ai;"), header(r, "Content-Disposition"));
		assertEquals("application/vnd.wap.wbxml", header(bytes("/FileDownload?operationName=getFile&parentID=-1&fileName=fd/deck.wbxml&sessionID=" + sid), "Content-Type"));

		// parentID=-2 serves the system temp folder, so the file is written under java.io.tmpdir
		// with a unique name.
		Path tmp = Files.writeString(Paths.get(System.getProperty("java.io.tmpdir"), "fd-" + System.nanoTime() + ".txt"), "in tmp");
		assertEquals("in tmp", text("/FileDownload?operationName=getFile&parentID=-2&fileName=" + tmp.getFileName() + "&sessionID=" + sid));
		Files.delete(tmp);
		// A name climbing out of the upload folder answers 500.
		assertEquals(500, bytes("/FileDownload?operationName=getFile&fileName=../documents/fd/spreads.indd&sessionID=" + sid).statusCode());
		// without a session nothing is sent
		assertEquals(0, bytes("/FileDownload?operationName=getFile&fileName=fd/logo.ai").body().length);
		assertEquals(0, bytes("/FileDownload?operationName=getFile&fileName=fd/logo.ai&sessionID=nosession").body().length);
	}

	@Test
	void getLibraryAssetPreviewListsTheUploadFolder() throws Exception {
		DocumentFixtures.write("upload/fd/listed.txt", new byte[] { 1 });
		// Lists the entries of the upload folder; the fd folder made above shows as a tab-star
		// line.
		String list = text("/FileDownload?operationName=getLibraryAssetPreview&sessionID=" + sid);
		assertTrue(list.startsWith("\nFile list:\n") && list.contains("\n\t* fd\n"), list);
		// Only the root is listed: a parentID or a missing session gives an empty answer.
		assertEquals("", text("/FileDownload?operationName=getLibraryAssetPreview&parentID=7&sessionID=" + sid));
		assertEquals("", text("/FileDownload?operationName=getLibraryAssetPreview"));
	}

	@Test
	void getDocumentSendsTheRegisteredFile() throws Exception {
		// The answer is the stored document text, named after its file.
		HttpResponse<byte[]> r = bytes("/FileDownload?operationName=getDocument&base64=yes&sessionID=" + b64(sid) + "&documentID=" + docID);
		assertTrue(new String(r.body(), StandardCharsets.UTF_8).contains("Spread text"));
		assertTrue(header(r, "Content-Disposition").startsWith("attachment; filename=\"spreads.indd\";"), header(r, "Content-Disposition"));
		// An unknown document id gives an empty body.
		assertEquals(0, bytes("/FileDownload?operationName=getDocument&sessionID=" + sid + "&documentID=424242").body().length);
	}

	@Test
	void pdfAndPagePreviewsComeFromTheRenderer() throws Exception {
		// Common prefix in base64 mode with session and puc_file id encoded; each case appends its
		// operation.
		String q = "/FileDownload?base64=true&sessionID=" + b64(sid) + "&documentID=" + b64(fileID) + "&operationName=";
		HttpResponse<byte[]> pdf = bytes(q + "documentGeneratePDF");
		assertTrue(DocumentFixtures.pdfText(pdf.body()).contains("Spread text"));
		assertTrue(header(pdf, "Content-Disposition").contains("filename=" + sid + ".pdf;"));
		assertEquals("200x300", size(bytes(q + "getUnscaledPagePreview&pageID=" + b64("0") + "&resolution=" + b64("72")).body()));
		assertEquals("400x300", size(bytes(q + "getUnscaledPagePreview&pageID=" + b64("1") + "&resolution=" + b64("72")).body()));
		// Page 0 (200x300) fitted into 100x100 scales by 1/3: 200/3 ≈ 66.7, rounded to 67, by 100.
		HttpResponse<byte[]> page = bytes(q + "getPagePreview&pageID=" + b64("0") + "&width=" + b64("100") + "&height=" + b64("100"));
		assertEquals("67x100", size(page.body()));
		assertTrue(header(page, "Content-Disposition").startsWith("attachment; filename=pg_0_doc_" + fileID + ".jpg;"));
		// no page 9: the error image in the requested size
		assertEquals("90x80", size(bytes(q + "getPagePreview&pageID=" + b64("9") + "&width=" + b64("90") + "&height=" + b64("80")).body()));
	}

	@Test
	void documentGetGeneratedPDFSendsAndDeletesTheFileOfTheJob() throws Exception {
		// A finished job's PDF lies at tmp/<session>/<UID>.pdf; documentName only names the
		// download.
		Path pdf = DocumentFixtures.write("tmp/" + sid + "/job1.pdf", "%PDF-1.4 job".getBytes(StandardCharsets.UTF_8));
		String q = "/FileDownload?operationName=documentGetGeneratedPDF&sessionID=" + sid + "&UID=job1&documentName=Flyer";
		HttpResponse<byte[]> r = bytes(q);
		assertEquals("%PDF-1.4 job", new String(r.body(), StandardCharsets.UTF_8));
		assertEquals("application/pdf", header(r, "Content-Type"));
		assertTrue(header(r, "Content-Disposition").startsWith("attachment; filename=\"Flyer.pdf\";"));
		// deleted after the answer was sent
		for (int i = 0; i < 50 && Files.exists(pdf); i++) {
			Thread.sleep(20);
		}
		assertFalse(Files.exists(pdf));
		// Once the file is gone, the same request answers with a text message instead of a PDF.
		assertEquals("PDF Document for Flyer (indd=Flyer) does not exists", text(q).trim());
	}

	@Test
	void getSpreadPreviewReadsTheDatabaseAndFallsBackToTheRenderer() throws Exception {
		// Here documentID is the absolute file path of the document.
		String q = "/FileDownload?operationName=getSpreadPreview&sessionID=" + sid + "&documentID=" + doc;
		// type=db joins the stored previews of the spread's pages: a at 150x100 and b at 50x100
		// side by side give 200x100.
		HttpResponse<byte[]> db = bytes(q + "&type=db&spreadID=1");
		assertEquals("200x100", size(db.body()));
		// 0xD8 as second byte is the JPEG start marker, so the stored PNG blobs come out as JPEG.
		assertEquals(0xD8, db.body()[1] & 0xFF);
		assertEquals("max-age=290304000, public", header(db, "Cache-Control"));
		assertEquals("200x100", size(bytes(q + "&spreadID=1").body()));
		// spread 0 has no stored preview: mixed asks the renderer (high resolution), db paints the placeholder
		assertEquals("833x1250", size(bytes(q + "&spreadID=0").body()));
		assertEquals("420x290", size(bytes(q + "&type=db&spreadID=0").body()));
		// type=id takes the renderer's drawing: spread 1's two 400x300 pages side by side are
		// 800x300, and 36 dpi gives 800*36/72 = 400 by 150.
		assertEquals("400x150", size(bytes(q + "&type=id&spreadID=1&resolution=36").body()));
	}

	@Test
	void getPreviewScalesTheStoredPreviewsOfPagesDocumentsAndPublications() throws Exception {
		// Each case fits the image into 60x60, keeping its aspect ratio.
		String q = "/FileDownload?operationName=getPreview&sessionID=" + sid + "&width=60&height=60&type=";
		HttpResponse<byte[]> r = bytes(q + "page&id=" + a);
		// Page a's 150x100 preview scaled by 0.4 gives 60x40.
		assertEquals("60x40", size(r.body()));
		assertTrue(header(r, "Content-Disposition").startsWith("attachment; filename=Demo_w60_h60_page_" + a + ".JPG;"));
		assertEquals("60x40", size(bytes(q + "page&id=" + a).body()));
		// Page b's 50x100 preview scaled by 0.6 gives 30x60.
		assertEquals("30x60", size(bytes(q + "page&id=" + b).body()));
		// page c has no stored preview: the renderer's
		assertEquals("40x60", size(bytes(q + "page&id=" + c).body()));
		// Document and publication both come out 60x40, the size page a's preview scales to.
		assertEquals("60x40", size(bytes(q + "document&id=" + docID).body()));
		assertEquals("60x40", size(bytes(q + "publication&id=" + pub).body()));
		// Without width and height the stored 150x100 preview is sent unscaled.
		assertEquals("150x100", size(bytes("/FileDownload?operationName=getPreview&sessionID=" + sid + "&type=page&id=" + a).body()));
		// nothing stored: "Preview is not available" in the requested size, or the default one
		assertEquals("60x60", size(bytes(q + "page&id=424242").body()));
		assertEquals("476x679", size(bytes("/FileDownload?operationName=getPreview&sessionID=" + sid + "&type=page&id=424242").body()));
	}

	@Test
	void templatePreviewsAreTheStoredImages() throws Exception {
		HttpResponse<byte[]> r = bytes("/FileDownload?operationName=getTemplatePreview&sessionID=" + sid + "&templateID=1");
		assertEquals("image/gif", header(r, "Content-Type"));
		assertEquals("1x1", size(r.body()));
		assertEquals("1x1", size(bytes("/FileDownload?operationName=getPagetemplatePreview&sessionID=" + sid + "&pagetemplateID=1").body()));
		// A missing pagetemplate preview or an unknown session yields the text message instead of
		// an image.
		assertTrue(text("/FileDownload?operationName=getPagetemplatePreview&sessionID=" + sid + "&pagetemplateID=2").startsWith("Preview does not exists"));
		assertTrue(text("/FileDownload?operationName=getTemplatePreview&sessionID=nosession&templateID=1").startsWith("Preview does not exists"));
	}
}
