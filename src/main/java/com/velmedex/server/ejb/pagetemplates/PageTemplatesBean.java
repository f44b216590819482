package com.velmedex.server.ejb.pagetemplates;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Stateless;

/**
 * Bean of {@link PageTemplatesLocal}.
 */
@Stateless
public class PageTemplatesBean implements PageTemplatesLocal {

	@Override
	public byte[] getPageTemplatePreview(String sessionID, int id) throws ServerException {
		throw new ServerException(-1, this, "PageTemplatesLocal.getPageTemplatePreview is not implemented yet");
	}
}
