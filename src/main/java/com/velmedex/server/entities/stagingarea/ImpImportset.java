package com.velmedex.server.entities.stagingarea;

/**
 * An import set: what is imported, with which profile.
 */
public class ImpImportset {

	private String id;

	private String profileId;

	public String getId() {
		return id;
	}

	public String getProfileId() {
		return profileId;
	}
}
