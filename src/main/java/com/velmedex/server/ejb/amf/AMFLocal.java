package com.velmedex.server.ejb.amf;

import com.velmedex.server.ejb.amf.input.ProductBuildItemAMF;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Operations of the web clients on a document: page templates, layers, building products and scripts.
 */
@Local
public interface AMFLocal {

	void pageSetTemplateID(String sessionID, String documentID, String pageID, String pageTemplateID, String options)
			throws ServerException;

	void document_setActiveLayer(String sessionID, String documentID, String layer) throws ServerException;

	/** Places the products on the page pageID. */
	void spreadBuild(String sessionID, String documentID, String pageID, ProductBuildItemAMF[] items, String options,
			boolean replaceExisting) throws ServerException;

	void documentExecCscript(String sessionID, String documentID, int cscriptID, String options) throws ServerException;
}
