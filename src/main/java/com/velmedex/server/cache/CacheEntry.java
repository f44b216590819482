package com.velmedex.server.cache;

/**
 * One preview held by the {@link FileCache}: the image bytes, the update stamp of the row they were made from,
 * and when the entry was last taken from the cache (0 for an entry that has not been in the cache yet).
 */
public class CacheEntry {

	private final byte[] content;

	private final String lastUpdated;

	private long lastUsed;

	private double proportion;

	/**
	 * @param content the image bytes, may be null
	 * @param lastUpdated the update stamp of the source the bytes were made from
	 */
	public CacheEntry(byte[] content, String lastUpdated) {
		this.content = content;
		this.lastUpdated = lastUpdated;
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * @return the number of bytes held, 0 when there is no content
	 */
	public long getContentSize() {
		return content == null ? 0 : content.length;
	}

	/**
	 * @return the time in milliseconds the entry was last taken from the cache, 0 for a fresh entry
	 */
	public long getLastUsed() {
		return lastUsed;
	}

	void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * @return width divided by height of the preview when it is known, otherwise 0
	 */
	public double getProportion() {
		return proportion;
	}
}
