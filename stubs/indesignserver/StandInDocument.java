/*
 * STAND-IN for InDesign Server, the renderer that CometServer drives: the stand-in's own document
 * format and its rendering. A document is a plain text file of pages and frames (tab separated
 * lines); a file it cannot read opens as one empty A4 page. Pages render to JPEG with ImageIO and to
 * PDF with Apache PDFBox.
 */
package indesignserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

class StandInDocument {

	static final String MAGIC = "standin-document";
	static final double A4_W = 595.28, A4_H = 841.89;

	static class Page {
		double w, h;
		int spread;
		String template = "";
	}

	static class Frame {
		int uid, page, group, placeholder;
		String type = "text", record = "", layer = "", content = "";
		double x, y, w, h;
		boolean changed;
		final Map<String, String> cells = new TreeMap<>();
	}

	final List<Page> pages = new ArrayList<>();
	final List<Frame> frames = new ArrayList<>();
	String layer = "";
	boolean modified;

	/** Reads a document file; one empty A4 page when the file is missing or not in this format. */
	static StandInDocument read(File file) {
		StandInDocument d = new StandInDocument();
		try {
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			if (!lines.isEmpty() && lines.get(0).equals(MAGIC)) {
				for (String line : lines.subList(1, lines.size())) {
					String[] f = line.split("\t", -1);
					if (f[0].equals("layer")) {
						d.layer = unescape(f[1]);
					} else if (f[0].equals("page")) {
						Page p = new Page();
						p.w = Double.parseDouble(f[1]);
						p.h = Double.parseDouble(f[2]);
						p.spread = Integer.parseInt(f[3]);
						p.template = unescape(f[4]);
						d.pages.add(p);
					} else if (f[0].equals("frame")) {
						Frame fr = new Frame();
						fr.uid = Integer.parseInt(f[1]);
						fr.page = Integer.parseInt(f[2]);
						fr.type = f[3];
						fr.x = Double.parseDouble(f[4]);
						fr.y = Double.parseDouble(f[5]);
						fr.w = Double.parseDouble(f[6]);
						fr.h = Double.parseDouble(f[7]);
						fr.group = Integer.parseInt(f[8]);
						fr.placeholder = Integer.parseInt(f[9]);
						fr.record = unescape(f[10]);
						fr.layer = unescape(f[11]);
						fr.changed = f[12].equals("1");
						fr.content = unescape(f[13]);
						d.frames.add(fr);
					} else if (f[0].equals("cell")) {
						d.frame(Integer.parseInt(f[1])).cells.put(f[2] + "," + f[3], unescape(f[4]));
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			d.pages.clear();
			d.frames.clear();
		}
		if (d.pages.isEmpty()) {
			d.frames.clear();
			d.addPage(A4_W, A4_H);
		}
		return d;
	}

	void write(File file) throws IOException {
		StringBuilder sb = new StringBuilder(MAGIC).append('\n');
		sb.append("layer\t").append(escape(layer)).append('\n');
		for (Page p : pages) {
			sb.append("page\t").append(p.w).append('\t').append(p.h).append('\t').append(p.spread).append('\t').append(escape(p.template)).append('\n');
		}
		for (Frame f : frames) {
			sb.append(String.join("\t", "frame", "" + f.uid, "" + f.page, f.type, "" + f.x, "" + f.y, "" + f.w, "" + f.h, "" + f.group,
					"" + f.placeholder, escape(f.record), escape(f.layer), f.changed ? "1" : "0", escape(f.content))).append('\n');
			for (Map.Entry<String, String> c : f.cells.entrySet()) {
				sb.append("cell\t").append(f.uid).append('\t').append(c.getKey().replace(',', '\t')).append('\t').append(escape(c.getValue())).append('\n');
			}
		}
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
	}

	static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	Page addPage(double w, double h) {
		Page p = new Page();
		p.w = w;
		p.h = h;
		p.spread = pages.isEmpty() ? 0 : pages.get(pages.size() - 1).spread + 1;
		pages.add(p);
		return p;
	}

	Frame frame(int uid) {
		for (Frame f : frames) {
			if (f.uid == uid) {
				return f;
			}
		}
		return null;
	}

	int nextUid() {
		int max = 0;
		for (Frame f : frames) {
			max = Math.max(max, f.uid);
		}
		return max + 1;
	}

	int spreadCount() {
		return pages.isEmpty() ? 0 : pages.get(pages.size() - 1).spread + 1;
	}

	List<Integer> pagesOfSpread(int spread) {
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).spread == spread) {
				list.add(i);
			}
		}
		return list;
	}

	/** Height of the grid slot of one product: its group's frames are laid out in two columns. */
	static final double SLOT_W = 260, SLOT_H = 130, MARGIN = 36;

	/**
	 * Builds one comet group for a record with a template on a page: a text frame with the record and,
	 * for an even template id, an image frame. The group's main uid is the uid of its first frame.
	 */
	Frame build(int page, int template, String record) {
		Frame text = new Frame();
		text.uid = nextUid();
		text.group = text.uid;
		text.page = page;
		text.placeholder = template;
		text.record = record;
		text.layer = layer;
		String[] r = record.split(",", 4);
		String strid = r.length > 3 ? r[3] : "";
		text.content = (strid.isEmpty() ? "Product " + r[0] : strid) + "\nRecord " + record + "\nTemplate " + template;
		frames.add(text);
		if (template % 2 == 0) {
			Frame image = new Frame();
			image.uid = text.uid + 1;
			image.group = text.uid;
			image.page = page;
			image.type = "image";
			image.placeholder = template + 1;
			image.record = record;
			image.layer = layer;
			frames.add(image);
		}
		return text;
	}

	/** Lays the comet groups of the pages from..to (inclusive) out into the grid, in the order of their uids. */
	void layout(int from, int to) {
		for (int p = Math.max(0, from); p <= Math.min(to, pages.size() - 1); p++) {
			Page page = pages.get(p);
			int cols = Math.max(1, (int) ((page.w - 2 * MARGIN) / SLOT_W));
			List<Integer> groups = new ArrayList<>();
			for (Frame f : frames) {
				if (f.page == p && f.group > 0 && !groups.contains(f.group)) {
					groups.add(f.group);
				}
			}
			groups.sort(null);
			for (int i = 0; i < groups.size(); i++) {
				double x = MARGIN + (i % cols) * SLOT_W, y = MARGIN + (i / cols) * SLOT_H;
				for (Frame f : frames) {
					if (f.group == groups.get(i)) {
						boolean image = f.type.equals("image");
						f.x = x + (image ? 150 : 0);
						f.y = y;
						f.w = image ? 100 : 145;
						f.h = 100;
					}
				}
			}
		}
	}

	/** The number of group slots that fit on a page. */
	int slots(int page) {
		Page p = pages.get(page);
		return Math.max(1, (int) ((p.w - 2 * MARGIN) / SLOT_W)) * Math.max(1, (int) ((p.h - 2 * MARGIN) / SLOT_H));
	}

	/** Resizes every page and scales the frames with it. */
	void resize(double w, double h) {
		for (Page p : pages) {
			double fx = w / p.w, fy = h / p.h;
			for (Frame f : frames) {
				if (pages.get(f.page) == p) {
					f.x *= fx;
					f.w *= fx;
					f.y *= fy;
					f.h *= fy;
				}
			}
			p.w = w;
			p.h = h;
		}
	}

	/** Renders the given pages side by side as a JPEG at the resolution (dpi). */
	byte[] jpeg(List<Integer> pageIndexes, double resolution) throws IOException {
		double scale = resolution / 72.0, width = 0, height = 0;
		for (int i : pageIndexes) {
			width += pages.get(i).w;
			height = Math.max(height, pages.get(i).h);
		}
		BufferedImage img = new BufferedImage(Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.scale(scale, scale);
		double left = 0;
		for (int i : pageIndexes) {
			Page p = pages.get(i);
			g.setColor(Color.LIGHT_GRAY);
			g.setStroke(new BasicStroke(0.5f));
			g.drawRect((int) left, 0, (int) p.w - 1, (int) p.h - 1);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 8));
			if (!p.template.isEmpty()) {
				g.drawString("Page template " + p.template, (float) left + 10, (float) p.h - 10);
			}
			for (Frame f : frames) {
				if (f.page != i) {
					continue;
				}
				float x = (float) (left + f.x), y = (float) f.y;
				g.setColor(Color.GRAY);
				g.drawRect((int) x, (int) y, (int) f.w, (int) f.h);
				g.setColor(Color.BLACK);
				if (f.type.equals("image")) {
					BufferedImage image = f.content.isEmpty() ? null : readImage(f.content);
					if (image != null) {
						g.drawImage(image, (int) x, (int) y, (int) f.w, (int) f.h, null);
					} else {
						g.drawLine((int) x, (int) y, (int) (x + f.w), (int) (y + f.h));
						g.drawLine((int) x, (int) (y + f.h), (int) (x + f.w), (int) y);
					}
				} else {
					float line = y + 10;
					for (String text : lines(f)) {
						g.drawString(text, x + 2, line);
						line += 10;
					}
				}
			}
			left += p.w;
		}
		g.dispose();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static BufferedImage readImage(String path) {
		try {
			return ImageIO.read(new File(path));
		} catch (IOException e) {
			return null;
		}
	}

	/** The text lines of a frame: its paragraphs, or for a table one line per row. */
	static List<String> lines(Frame f) {
		List<String> lines = new ArrayList<>();
		if (f.type.equals("table")) {
			Map<Integer, StringBuilder> rows = new TreeMap<>();
			for (Map.Entry<String, String> c : f.cells.entrySet()) {
				String[] cr = c.getKey().split(",");
				rows.computeIfAbsent(Integer.parseInt(cr[1]), r -> new StringBuilder()).append(c.getValue()).append(" | ");
			}
			rows.values().forEach(r -> lines.add(r.toString()));
		} else {
			for (String p : f.content.split("\n", -1)) {
				lines.add(p);
			}
		}
		return lines;
	}

	/**
	 * Writes a PDF with one PDF page per page, or per spread with "spreads:true" in the options; "pageRange:2,4-5;"
	 * (page numbers from 1) exports those pages only.
	 */
	void pdf(File out, String title, String profile, String options) throws IOException {
		boolean spreads = options.replace(" ", "").contains("spreads:true");
		java.util.regex.Matcher range = java.util.regex.Pattern.compile("pageRange:([^;]*)").matcher(options);
		List<Integer> exported = new ArrayList<>();
		for (String part : range.find() ? range.group(1).split(",") : new String[0]) {
			String[] bounds = part.trim().split("-");
			if (part.isBlank()) {
				continue;
			}
			for (int n = Integer.parseInt(bounds[0].trim()); n <= Integer.parseInt(bounds[bounds.length - 1].trim()); n++) {
				exported.add(n - 1);
			}
		}
		try (PDDocument pdf = new PDDocument()) {
			pdf.getDocumentInformation().setTitle(title);
			pdf.getDocumentInformation().setSubject("PDF profile " + profile);
			List<List<Integer>> sheets = new ArrayList<>();
			for (int i = 0; i < pages.size(); i++) {
				if (!exported.isEmpty() && !exported.contains(i)) {
					continue;
				}
				if (spreads && i > 0 && pages.get(i).spread == pages.get(i - 1).spread) {
					sheets.get(sheets.size() - 1).add(i);
				} else {
					sheets.add(new ArrayList<>(List.of(i)));
				}
			}
			for (List<Integer> sheet : sheets) {
				float width = 0, height = 0;
				for (int i : sheet) {
					width += pages.get(i).w;
					height = (float) Math.max(height, pages.get(i).h);
				}
				PDPage page = new PDPage(new PDRectangle(width, height));
				pdf.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
					float left = 0;
					for (int i : sheet) {
						Page p = pages.get(i);
						if (!p.template.isEmpty()) {
							text(cs, "Page template " + p.template, left + 10, 10, 8);
						}
						for (Frame f : frames) {
							if (f.page != i) {
								continue;
							}
							float x = (float) (left + f.x), top = height - (float) f.y, w = (float) f.w, h = (float) f.h;
							cs.addRect(x, top - h, w, h);
							cs.stroke();
							if (f.type.equals("image")) {
								if (!f.content.isEmpty() && new File(f.content).isFile()) {
									cs.drawImage(PDImageXObject.createFromFile(f.content, pdf), x, top - h, w, h);
								} else {
									cs.moveTo(x, top);
									cs.lineTo(x + w, top - h);
									cs.moveTo(x, top - h);
									cs.lineTo(x + w, top);
									cs.stroke();
								}
							} else {
								float y = top - 10;
								for (String line : lines(f)) {
									text(cs, line, x + 2, y, 9);
									y -= 11;
								}
							}
						}
						left += p.w;
					}
				}
			}
			pdf.save(out);
		}
	}

	private static void text(PDPageContentStream cs, String text, float x, float y, float size) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Characters outside printable ASCII and 160 to 255 print as '?' in Helvetica here,
			// while InDesign Server exports text in the fonts the document uses.
			sb.append(c >= 32 && c < 127 || c >= 160 && c <= 255 ? c : '?');
		}
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, size);
		cs.newLineAtOffset(x, y);
		cs.showText(sb.toString());
		cs.endText();
	}
}
