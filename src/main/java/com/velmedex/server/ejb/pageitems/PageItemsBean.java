package com.velmedex.server.ejb.pageitems;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Stateless;

/**
 * Bean of {@link PageItemsLocal}.
 */
@Stateless
public class PageItemsBean implements PageItemsLocal {

	@Override
	public byte[] getPageItemPreview(String sessionID, int id) throws ServerException {
		throw new ServerException(-1, this, "PageItemsLocal.getPageItemPreview is not implemented yet");
	}
}
