/*
 * STAND-IN for InDesign Server, the renderer that CometServer drives. It is not the renderer: a small
 * HTTP server (JDK com.sun.net.httpserver) that answers the commands CometServer sends, so that the
 * project's own code runs. Started by the launcher and by the test harness on localhost.
 *
 * A command is POST /<command> with its arguments as a properties text; "path" names the document
 * file (CometServer and the stand-in share the file system), "out" the file a preview or PDF is
 * written to. Answers are text or XML computed from the open document and the arguments; 409 means
 * the document is not open, 404 that a page, frame or group does not exist.
 */
package indesignserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import indesignserver.StandInDocument.Frame;
import indesignserver.StandInDocument.Page;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class InDesignServerStandIn {

	private final String serverID = UUID.randomUUID().toString();

	/** The open documents by file path. */
	private final Map<String, StandInDocument> open = new HashMap<>();

	private static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public InDesignServerStandIn(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String command = exchange.getRequestURI().getPath().substring(1);
		Properties a = new Properties();
		a.load(new StringReader(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		try {
			answer(exchange, 200, command.equals("status") ? "serverid=" + serverID + "\ntype=InDesign Server stand-in\n" : run(command, a));
		} catch (Failure e) {
			answer(exchange, e.code, e.getMessage());
		} catch (IOException | RuntimeException e) {
			answer(exchange, 400, command + " failed: " + e);
		}
	}

	private StandInDocument doc(Properties a) throws Failure {
		StandInDocument d = open.get(a.getProperty("path"));
		if (d == null) {
			throw new Failure(409, "Document not open: " + a.getProperty("path"));
		}
		return d;
	}

	private static int num(Properties a, String key, int def) {
		String v = a.getProperty(key, "").trim();
		return v.isEmpty() ? def : Integer.parseInt(v);
	}

	private static void checkPage(StandInDocument d, int page) throws Failure {
		if (page < 0 || page >= d.pages.size()) {
			throw new Failure(404, "Page " + page + " does not exist, the document has " + d.pages.size() + " pages.");
		}
	}

	private String run(String command, Properties a) throws Failure, IOException {
		String path = a.getProperty("path", "");
		switch (command) {
		case "open":
			open.computeIfAbsent(path, p -> StandInDocument.read(new File(p)));
			return "pages=" + doc(a).pages.size();
		case "close":
			StandInDocument closing = doc(a);
			if (closing.modified && Boolean.parseBoolean(a.getProperty("save", "true"))) {
				closing.write(new File(path));
			}
			open.remove(path);
			return "closed";
		case "save":
			StandInDocument saving = doc(a);
			if (saving.modified || a.containsKey("to")) {
				saving.write(new File(a.getProperty("to", path)));
			}
			saving.modified &= a.containsKey("to");
			return "saved";
		case "info":
			return "pages=" + doc(a).pages.size() + "\nspreads=" + doc(a).spreadCount();
		case "spreads":
			return spreads(doc(a), new File(path).getName());
		case "elements":
			return elements(doc(a), num(a, "spread", -1));
		case "groups":
			return groups(doc(a), num(a, "page", -1), a.getProperty("options", ""));
		case "placeholders":
			return placeholders(doc(a), num(a, "page", 0), Boolean.parseBoolean(a.getProperty("syncstate")));
		case "setvalue":
		case "setcell":
		case "setimage":
			return String.valueOf(setValue(doc(a), command, a));
		case "deletegroup":
			return deleteGroup(doc(a), num(a, "uid", 0), a.getProperty("reorganize", "NONE"));
		case "template":
			return template(doc(a), a);
		case "pagetemplate":
			StandInDocument d = doc(a);
			checkPage(d, num(a, "page", 0));
			d.pages.get(num(a, "page", 0)).template = a.getProperty("template", "");
			d.modified = true;
			return "page " + num(a, "page", 0) + " template " + a.getProperty("template");
		case "layer":
			doc(a).layer = a.getProperty("layer", "");
			doc(a).modified = true;
			return "active layer " + doc(a).layer;
		case "build":
			return build(doc(a), num(a, "page", 0), a);
		case "script":
			return script(doc(a), num(a, "script", 0));
		case "setup":
			return setup(doc(a), a.getProperty("setup", ""));
		case "preview":
			StandInDocument pd = doc(a);
			List<Integer> pages;
			if (a.containsKey("spread")) {
				pages = pd.pagesOfSpread(num(a, "spread", 0));
				if (pages.isEmpty()) {
					throw new Failure(404, "Spread " + a.getProperty("spread") + " does not exist.");
				}
			} else {
				checkPage(pd, num(a, "page", 0));
				pages = List.of(num(a, "page", 0));
			}
			double resolution = Double.parseDouble(a.getProperty("resolution", "72"));
			Files.write(new File(a.getProperty("out")).toPath(), pd.jpeg(pages, resolution));
			return "written";
		case "pdf":
			doc(a).pdf(new File(a.getProperty("out")), new File(path).getName(), a.getProperty("profile", ""), a.getProperty("options", ""));
			return "written";
		default:
			throw new Failure(400, "Unknown command " + command);
		}
	}

	private static String attr(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String spreads(StandInDocument d, String name) {
		StringBuilder sb = new StringBuilder("<spreads document=\"" + attr(name) + "\" xmlversion=\"2.9\">\n");
		for (int s = 0; s < d.spreadCount(); s++) {
			List<Integer> pages = d.pagesOfSpread(s);
			sb.append("  <spread index=\"").append(s).append("\" pagecount=\"").append(pages.size()).append("\">\n");
			for (int p : pages) {
				Page page = d.pages.get(p);
				sb.append("    <page sequence=\"").append(p + 1).append("\" index=\"").append(p).append("\" width=\"").append(page.w)
						.append("\" height=\"").append(page.h).append("\" template=\"").append(attr(page.template)).append("\"/>\n");
			}
			sb.append("  </spread>\n");
		}
		return sb.append("</spreads>").toString();
	}

	private static String elements(StandInDocument d, int spread) {
		StringBuilder sb = new StringBuilder("<elements>\n");
		for (Frame f : d.frames) {
			if (spread >= 0 && d.pages.get(f.page).spread != spread) {
				continue;
			}
			sb.append("  <element uid=\"").append(f.uid).append("\" type=\"").append(f.type).append("\" page=\"").append(f.page)
					.append("\" spread=\"").append(d.pages.get(f.page).spread).append("\" group=\"").append(f.group).append("\" placeholder=\"")
					.append(f.placeholder).append("\" record=\"").append(attr(f.record)).append("\" layer=\"").append(attr(f.layer))
					.append("\" x=\"").append(f.x).append("\" y=\"").append(f.y).append("\" width=\"").append(f.w).append("\" height=\"")
					.append(f.h).append("\">");
			if (f.type.equals("table")) {
				for (Map.Entry<String, String> c : f.cells.entrySet()) {
					String[] cr = c.getKey().split(",");
					sb.append("<cell col=\"").append(cr[0]).append("\" row=\"").append(cr[1]).append("\">").append(attr(c.getValue())).append("</cell>");
				}
			} else {
				sb.append(attr(f.content));
			}
			sb.append("</element>\n");
		}
		return sb.append("</elements>").toString();
	}

	/** The comet groups, each with the outlines of its frames as SVG; main_uid is the last attribute. */
	private static String groups(StandInDocument d, int page, String options) throws Failure {
		if (page >= 0) {
			checkPage(d, page);
		}
		String version = options.contains("xmlversion:2.9") ? " xmlversion=\"2.9\"" : "";
		StringBuilder sb = new StringBuilder("<cometgroups" + version + ">\n");
		List<Integer> done = new ArrayList<>();
		for (Frame g : d.frames) {
			if (g.group <= 0 || done.contains(g.group) || page >= 0 && g.page != page) {
				continue;
			}
			done.add(g.group);
			sb.append("  <cometgroup page=\"").append(g.page).append("\" record=\"").append(attr(g.record)).append("\" main_uid=\"")
					.append(g.group).append("\">");
			sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\">");
			for (Frame f : d.frames) {
				if (f.group == g.group) {
					sb.append("<rect id=\"").append(f.uid).append("\" x=\"").append(f.x).append("\" y=\"").append(f.y).append("\" width=\"")
							.append(f.w).append("\" height=\"").append(f.h).append("\"/>");
				}
			}
			sb.append("</svg></cometgroup>\n");
		}
		return sb.append("</cometgroups>").toString();
	}

	/**
	 * The placeholders of a page. Type 2 is a text frame, 3 an image frame; the sync state is 1 (ok),
	 * -1 (changed since the last build or synchronization), -4 (the image cannot be loaded), or -1199
	 * (unknown) when it is not evaluated.
	 */
	private static String placeholders(StandInDocument d, int page, boolean syncState) throws Failure {
		checkPage(d, page);
		StringBuilder sb = new StringBuilder("<w2:placeholders xmlns:w2=\"http://placeholders.vendor.example/psc_placeholders\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://placeholders.vendor.example/psc_placeholders"
				+ " http://placeholders.vendor.example/psc_placeholders.xsd\">\n");
		for (Frame f : d.frames) {
			if (f.page != page || f.placeholder <= 0) {
				continue;
			}
			boolean image = f.type.equals("image");
			int state = !syncState ? -1199 : image && !new File(f.content).isFile() ? -4 : f.changed ? -1 : 1;
			sb.append("  <w2:placeholder><w2:id>").append(f.placeholder).append("</w2:id><w2:uid>").append(f.uid).append("</w2:uid><w2:type>")
					.append(image ? 3 : 2).append("</w2:type><w2:record>").append(attr(f.record)).append("</w2:record><w2:sync_state>")
					.append(state).append("</w2:sync_state><w2:value>").append(attr(f.content)).append("</w2:value></w2:placeholder>\n");
		}
		return sb.append("</w2:placeholders>").toString();
	}

	private static boolean setValue(StandInDocument d, String command, Properties a) {
		Frame f = d.frame(num(a, "uid", 0));
		String value = a.getProperty("value", "");
		if (f == null || !f.type.equals(command.equals("setcell") ? "table" : command.equals("setimage") ? "image" : "text")) {
			return false;
		}
		if (command.equals("setcell")) {
			f.cells.put(num(a, "col", 0) + "," + num(a, "row", 0), value);
		} else if (command.equals("setimage") || num(a, "paragraph", -1) < 0) {
			f.content = value;
		} else {
			List<String> paragraphs = new ArrayList<>(List.of(f.content.split("\n", -1)));
			while (paragraphs.size() <= num(a, "paragraph", 0)) {
				paragraphs.add("");
			}
			paragraphs.set(num(a, "paragraph", 0), value);
			f.content = String.join("\n", paragraphs);
		}
		f.changed = true;
		d.modified = true;
		return true;
	}

	/** Deletes the frames of a group; PAGE lays its page out again, SUBSEQUENT also the later pages, FULL all pages. */
	private static String deleteGroup(StandInDocument d, int uid, String reorganize) throws Failure {
		int page = -1;
		for (Frame f : new ArrayList<>(d.frames)) {
			if (f.group == uid && uid > 0) {
				page = f.page;
				d.frames.remove(f);
			}
		}
		if (page < 0) {
			throw new Failure(404, "There is no comet group " + uid + ".");
		}
		d.modified = true;
		switch (reorganize) {
		case "PAGE":
			d.layout(page, page);
			break;
		case "SUBSEQUENT":
			d.layout(page, d.pages.size());
			break;
		case "FULL":
			d.layout(0, d.pages.size());
			break;
		default:
		}
		return "deleted group " + uid + " from page " + page;
	}

	/** Runs a template for a record into the first page of the open document. */
	private static String template(StandInDocument d, Properties a) throws Failure {
		int template = num(a, "template", 0);
		if (template <= 0) {
			throw new Failure(404, "There is no template " + template + ".");
		}
		Frame f = d.build(0, template, a.getProperty("record", ""));
		d.layout(0, 0);
		d.modified = true;
		return "group " + f.group;
	}

	/**
	 * Places products (items "template|id1,id2,id3,stringID") on a page, after removing its frames with
	 * "replace=true"; pages are added when it is full.
	 */
	private static String build(StandInDocument d, int page, Properties a) throws Failure, IOException {
		checkPage(d, page);
		if (Boolean.parseBoolean(a.getProperty("replace"))) {
			int p = page;
			d.frames.removeIf(f -> f.page == p);
		}
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; a.containsKey("item." + i); i++) {
			String[] item = a.getProperty("item." + i).split("\\|", 2);
			int used = 0;
			for (Frame f : d.frames) {
				used += f.page == page && f.uid == f.group ? 1 : 0;
			}
			if (used >= d.slots(page)) {
				Page last = d.pages.get(page);
				page = d.pages.size();
				d.addPage(last.w, last.h);
			}
			groups.add(d.build(page, Integer.parseInt(item[0].trim()), item[1]).group);
			d.layout(page, page);
		}
		d.modified = true;
		return "built groups " + groups;
	}

	/** Runs a script: every script synchronizes the placeholders with their records. */
	private static String script(StandInDocument d, int script) throws Failure {
		if (script <= 0) {
			throw new Failure(404, "There is no script " + script + ".");
		}
		int count = 0;
		for (Frame f : d.frames) {
			count += f.changed ? 1 : 0;
			f.changed = false;
		}
		d.modified = true;
		return "script " + script + " synchronized " + count + " placeholders";
	}

	/** Applies "width:W;height:H;" (points) by resizing every page. */
	private static String setup(StandInDocument d, String setup) {
		double w = 0, h = 0;
		for (String option : setup.split(";")) {
			String[] kv = option.split(":", 2);
			if (kv.length == 2 && kv[0].trim().equals("width")) {
				w = Double.parseDouble(kv[1].trim());
			} else if (kv.length == 2 && kv[0].trim().equals("height")) {
				h = Double.parseDouble(kv[1].trim());
			}
		}
		if (w > 0 && h > 0) {
			d.resize(w, h);
			d.modified = true;
		}
		return "pages=" + d.pages.size();
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
