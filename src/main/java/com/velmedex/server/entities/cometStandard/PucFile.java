/*
 * Holds one puc_file row as plain values: the constructor sets every field, and setFilepath is the
 * only way to change one afterwards.
 */
package com.velmedex.server.entities.cometStandard;

/**
 * A row of puc_file: the physical file (and its master file) behind a document.
 */
public class PucFile {

	private String id;

	private String label;

	private String description;

	private String filename;

	private String filepath;

	private String masterfilename;

	private String masterfilepath;

	private String filetype;

	private String foreignsystemkey;

	/**
	 * Despite its name, this holds the whole PucDocument row, so the document's labels are reached
	 * through it, not only its id.
	 */
	private PucDocument documentId;

	public PucFile(String id, String label, String description, String filename, String filepath, String masterfilename,
			String masterfilepath, String filetype, String foreignsystemkey, PucDocument documentId) {
		this.id = id;
		this.label = label;
		this.description = description;
		this.filename = filename;
		this.filepath = filepath;
		this.masterfilename = masterfilename;
		this.masterfilepath = masterfilepath;
		this.filetype = filetype;
		this.foreignsystemkey = foreignsystemkey;
		this.documentId = documentId;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public String getFilename() {
		return filename;
	}

	public String getFilepath() {
		return filepath;
	}

	/**
	 * The only setter; the new path replaces the one given to the constructor for every later
	 * getFilepath call.
	 */
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getMasterfilename() {
		return masterfilename;
	}

	public String getMasterfilepath() {
		return masterfilepath;
	}

	public String getFiletype() {
		return filetype;
	}

	public String getForeignsystemkey() {
		return foreignsystemkey;
	}

	/**
	 * @return the document the file belongs to
	 */
	public PucDocument getDocumentId() {
		return documentId;
	}
}
