package com.velmedex.server.ejb.pageitems;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Page items (placeable templates) of a dataset.
 */
@Local
public interface PageItemsLocal {

	/** The stored preview image of a page item, or null. */
	byte[] getPageItemPreview(String sessionID, int id) throws ServerException;
}
