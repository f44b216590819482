package com.velmedex.server.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Static helpers for previews: scale an image to a box, and paint a placeholder image with a few lines of text.
 */
public class ScaleJPG {

	private ScaleJPG() {
	}

	/**
	 * Scales an image to fit into width x height, keeping its aspect ratio.
	 * @param image the bytes of an image in a format ImageIO reads
	 * @param width the width of the box; 0 or less leaves the width free
	 * @param height the height of the box; 0 or less leaves the height free
	 * @param format the ImageIO format name of the result ("JPG", "PNG" ...)
	 * @return the scaled image in that format
	 * @throws IOException when the image cannot be read or the format cannot be written
	 */
	public static byte[] scale(byte[] image, int width, int height, String format) throws IOException {
		BufferedImage source = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
		if (source == null) {
			throw new IOException("The data is no readable image");
		}
		double factor = 1.0;
		if (width > 0 && height > 0) {
			factor = Math.min((double) width / source.getWidth(), (double) height / source.getHeight());
		} else if (width > 0) {
			factor = (double) width / source.getWidth();
		} else if (height > 0) {
			factor = (double) height / source.getHeight();
		}
		int targetWidth = Math.max(1, (int) Math.round(source.getWidth() * factor));
		int targetHeight = Math.max(1, (int) Math.round(source.getHeight() * factor));
		boolean jpeg = isJpeg(format);
		BufferedImage current = source;
		int w = source.getWidth();
		int h = source.getHeight();
		// halve step by step, so that strong reductions stay smooth
		do {
			w = w / 2 >= targetWidth ? w / 2 : targetWidth;
			h = h / 2 >= targetHeight ? h / 2 : targetHeight;
			BufferedImage step = new BufferedImage(w, h, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = step.createGraphics();
			if (jpeg) {
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, w, h);
			}
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(current, 0, 0, w, h, null);
			g.dispose();
			current = step;
		} while (w != targetWidth || h != targetHeight);
		return write(current, format);
	}

	/**
	 * Paints a white image with the given lines of text centred on it.
	 * @param width the width in pixels (at least 1 is used)
	 * @param height the height in pixels (at least 1 is used)
	 * @param lines the text lines, may be null
	 * @return the image as JPEG
	 */
	public static byte[] makeEmptyImage(int width, int height, String[] lines) throws IOException {
		int w = Math.max(1, width);
		int h = Math.max(1, height);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		if (lines != null && lines.length > 0) {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.DARK_GRAY);
			int size = Math.max(6, Math.min(24, h / (lines.length + 2)));
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
			FontMetrics fm = g.getFontMetrics();
			while (widest(fm, lines) > w - 8 && size > 6) {
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, --size));
				fm = g.getFontMetrics();
			}
			int lineHeight = fm.getHeight();
			int y = (h - lines.length * lineHeight) / 2 + fm.getAscent();
			for (String line : lines) {
				String text = line == null ? "" : line;
				g.drawString(text, (w - fm.stringWidth(text)) / 2, y);
				y += lineHeight;
			}
		}
		g.dispose();
		return write(img, "JPG");
	}

	private static int widest(FontMetrics fm, String[] lines) {
		int max = 0;
		for (String line : lines) {
			max = Math.max(max, line == null ? 0 : fm.stringWidth(line));
		}
		return max;
	}

	private static boolean isJpeg(String format) {
		return format == null || format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg");
	}

	private static byte[] write(BufferedImage img, String format) throws IOException {
		String name = format == null ? "JPG" : format;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(img, name, out)) {
			throw new IOException("No image writer for format " + name);
		}
		return out.toByteArray();
	}
}
