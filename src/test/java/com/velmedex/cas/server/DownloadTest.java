/*
 * Runs a real import through ImportModuleTest.importLines and fetches its log as CSV, then plants
 * a zip under tmp/downloads/<user> and fetches it back. Both parts also expect a 500 answer for an
 * unknown run, an unknown export and a user name that leaves the downloads folder.
 */
package com.velmedex.cas.server;

import static com.velmedex.cas.server.CometServerHarness.b64;
import static com.velmedex.cas.server.DocumentFixtures.bytes;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The Download servlet: the CSV of an import run's log and the zips of a user's downloads folder.
 */
class DownloadTest {

	@Test
	void forImportGivesTheLogOfTheRunAsCSV() throws Exception {
		String[] run = ImportModuleTest.importLines(ImportModuleTest.login("demo"), "Shop;Shoe;size;42");
		// With base64=true both forImport and id are base64-encoded; run[2] is the run id and
		// run[0] the import set.
		HttpResponse<byte[]> r = bytes("/Download?base64=true&forImport=" + b64("1") + "&id=" + b64(run[2]));
		String[] lines = new String(r.body(), StandardCharsets.UTF_8).split(System.lineSeparator());
		assertEquals("Index;Log;created on;Log type;", lines[0]);
		assertTrue(lines[1].startsWith("1;") && lines[lines.length - 1].contains("Run " + run[2] + " of import set " + run[0] + " done.;"), lines[1]);
		assertEquals("text/csv", FileDownloadTest.header(r, "Content-Type").replaceFirst(";.*", ""));
		assertTrue(FileDownloadTest.header(r, "Content-Disposition").startsWith("attachment; filename=\"" + run[2] + ".csv\";"));
		// deleted after the answer was sent
		java.nio.file.Path csv = DocumentFixtures.WORK.resolve("tmp/" + run[2] + ".csv");
		// The CSV is removed only after the answer has been sent, so poll up to 50 times 20 ms,
		// about one second.
		for (int i = 0; i < 50 && Files.exists(csv); i++) {
			Thread.sleep(20);
		}
		assertFalse(Files.exists(csv));
		// Without base64 the parameters are read as they stand; an unknown run answers 500.
		assertEquals(500, bytes("/Download?forImport=1&id=no-such-run").statusCode());
	}

	@Test
	void aZipOfTheUsersDownloadsFolder() throws Exception {
		// Begins with the zip signature bytes P K 3 4; the body must come back byte for byte.
		byte[] zip = { 'P', 'K', 3, 4, 9 };
		DocumentFixtures.write("tmp/downloads/anna/export1.zip", zip);
		HttpResponse<byte[]> r = bytes("/Download?id=export1&user=anna");
		assertArrayEquals(zip, r.body());
		assertEquals("application/zip", FileDownloadTest.header(r, "Content-Type"));
		assertTrue(FileDownloadTest.header(r, "Content-Disposition").startsWith("attachment; filename=\"export1.zip\";"));
		// A user of ".." would leave the downloads folder, and a missing export fails the same
		// way.
		assertEquals(500, bytes("/Download?id=export1&user=..").statusCode());
		assertEquals(500, bytes("/Download?id=export2&user=anna").statusCode());
	}
}
