package com.velmedex.server.ejb.pagetemplates;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Page templates of a dataset.
 */
@Local
public interface PageTemplatesLocal {

	/** The stored preview image of a page template, or null. */
	byte[] getPageTemplatePreview(String sessionID, int id) throws ServerException;
}
