package com.velmedex.cas.server;

import static com.velmedex.cas.server.CometServerHarness.b64;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Helpers of the document tests: sessions, stand-in documents, and reading what comes back.
 */
final class DocumentFixtures {

	/** The harness' work folder (see cometserver-test.properties). */
	static final Path WORK = Paths.get("target/test-work");

	private DocumentFixtures() {
	}

	/** A document in the InDesign Server stand-in's format: one page of w x h points with one text frame. */
	static byte[] document(int w, int h, String text) {
		return ("standin-document\npage\t" + w + "\t" + h + "\t0\t\nframe\t1\t0\ttext\t10\t10\t200\t50\t0\t7\t1,0,0,\t\t0\t" + text + "\n")
				.getBytes(StandardCharsets.UTF_8);
	}

	/** Writes a document below the work folder. */
	static Path write(String path, byte[] content) throws Exception {
		Path file = WORK.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.write(file, content);
	}

	static HttpResponse<byte[]> bytes(String pathAndQuery) throws Exception {
		return CometServerHarness.get().get(pathAndQuery, HttpResponse.BodyHandlers.ofByteArray());
	}

	static String text(String pathAndQuery) throws Exception {
		return CometServerHarness.get().get(pathAndQuery).body();
	}

	static String login() throws Exception {
		return field(text("/ToDo?operationName=" + b64("login") + "&user=" + b64("admin") + "&password=&db=" + b64("demo")), "sessionID");
	}

	static String field(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + name + ">", Pattern.DOTALL).matcher(xml);
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	static int pdfPages(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			return doc.getNumberOfPages();
		}
	}

	/** Width x height of an image, as "WxH". */
	static String size(byte[] image) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(image));
		return img.getWidth() + "x" + img.getHeight();
	}

	/** The number of open documents that the mobile status shows for the stand-in. */
	static int openedDocs() throws Exception {
		return Integer.parseInt(field(text("/mobile"), "openeddocs"));
	}
}
