package com.velmedex.server.entities.cometStandard;

/**
 * A row of puc_document: a document of a publication with its two labels.
 */
public class PucDocument {

	private String id;

	private String label;

	private String label2;

	public PucDocument(String id, String label, String label2) {
		this.id = id;
		this.label = label;
		this.label2 = label2;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getLabel2() {
		return label2;
	}
}
