package com.velmedex.server.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Static helpers for images held as bytes.
 */
public class CASImageUtils {

	private CASImageUtils() {
	}

	/**
	 * @param image the bytes of an image in a format ImageIO reads (JPEG, PNG, GIF, BMP)
	 * @return the decoded image, or null when the bytes are null or in no readable format
	 */
	public static BufferedImage getBufferedImage(byte[] image) throws IOException {
		return image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
	}
}
