package com.velmedex.server.ejb.indesignserver.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The metadata of a document file, kept as a properties file (&lt;document file&gt;.meta) next to the document.
 */
public class DocumentMetadata {

	private static final String DOCUMENT_ID = "documentID";

	private final File file;

	private final Properties properties = new Properties();

	private DocumentMetadata(File file) {
		this.file = file;
	}

	/**
	 * Reads the metadata file of a document.
	 * @param metaFilePath the path of the .meta file
	 * @param documentID the id of the document, stored in the metadata
	 * @param create true gives new (unsaved) metadata when the file does not exist yet
	 * @return the metadata, or null when the file does not exist and create is false
	 */
	public static DocumentMetadata getDocumentMetadata(String metaFilePath, String documentID, boolean create)
			throws IOException {
		DocumentMetadata meta = new DocumentMetadata(new File(metaFilePath));
		if (meta.file.isFile()) {
			try (InputStream in = new FileInputStream(meta.file)) {
				meta.properties.load(in);
			}
		} else if (!create) {
			return null;
		}
		if (documentID != null) {
			meta.properties.setProperty(DOCUMENT_ID, documentID);
		}
		return meta;
	}

	/**
	 * Writes the metadata to its file.
	 */
	public void save() throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create " + dir);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "document metadata");
		}
	}
}
