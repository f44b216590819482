package com.velmedex.server.ejb.amf;

import com.velmedex.server.ejb.amf.input.ProductBuildItemAMF;
import com.velmedex.server.exception.ServerException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.Singleton;

/**
 * Implements {@link AMFLocal}; keeps caches of access rights and product names that the static clean methods empty.
 */
@Singleton
public class AMFBean implements AMFLocal {

	/** Access rights by key; emptied by cleanAccesRights. */
	private static final Map<String, String> ACCESS_RIGHTS = new ConcurrentHashMap<>();

	/** Product names by record id; emptied by cleanProductNamesCache. */
	private static final Map<String, String> PRODUCT_NAMES = new ConcurrentHashMap<>();

	/**
	 * Empties the cache of access rights.
	 */
	public static void cleanAccesRights() {
		ACCESS_RIGHTS.clear();
	}

	/**
	 * Empties the cache of product names.
	 */
	public static void cleanProductNamesCache() {
		PRODUCT_NAMES.clear();
	}

	@Override
	public void pageSetTemplateID(String sessionID, String documentID, String pageID, String pageTemplateID, String options)
			throws ServerException {
		throw new ServerException(-1, this, "AMFLocal.pageSetTemplateID is not implemented yet");
	}

	@Override
	public void document_setActiveLayer(String sessionID, String documentID, String layer) throws ServerException {
		throw new ServerException(-1, this, "AMFLocal.document_setActiveLayer is not implemented yet");
	}

	@Override
	public void spreadBuild(String sessionID, String documentID, String pageID, ProductBuildItemAMF[] items, String options,
			boolean replaceExisting) throws ServerException {
		throw new ServerException(-1, this, "AMFLocal.spreadBuild is not implemented yet");
	}

	@Override
	public void documentExecCscript(String sessionID, String documentID, int cscriptID, String options)
			throws ServerException {
		throw new ServerException(-1, this, "AMFLocal.documentExecCscript is not implemented yet");
	}
}
