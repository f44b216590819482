package com.velmedex.server.ejb.amf;

import com.velmedex.server.ejb.amf.input.ProductBuildItemAMF;
import com.velmedex.server.ejb.repository.RepositoryLocal;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJB;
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

	@EJB
	private RepositoryLocal repository;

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

	/** Gives page pageID (counted from 0) of the document the page template. */
	@Override
	public void pageSetTemplateID(String sessionID, String documentID, String pageID, String pageTemplateID, String options)
			throws ServerException {
		repository.send(sessionID, documentID, "pagetemplate", "page", pageID, "template", pageTemplateID, "options", options);
	}

	/** Makes the layer the one that frames built afterwards are placed on. */
	@Override
	public void document_setActiveLayer(String sessionID, String documentID, String layer) throws ServerException {
		repository.send(sessionID, documentID, "layer", "layer", layer);
	}

	/**
	 * Places one comet group per product on the page, built with the product's page item (template); further pages
	 * are added when the page is full. replaceExisting first removes the frames of the page.
	 */
	@Override
	public void spreadBuild(String sessionID, String documentID, String pageID, ProductBuildItemAMF[] items, String options,
			boolean replaceExisting) throws ServerException {
		List<String> arguments = new ArrayList<>(List.of("page", pageID, "options", options, "replace", String.valueOf(replaceExisting)));
		for (int i = 0; i < items.length; i++) {
			ProductBuildItemAMF item = items[i];
			arguments.add("item." + i);
			arguments.add(item.getPageItemID() + "|" + item.getId1() + "," + item.getId2() + "," + item.getId3() + ","
					+ CASUtils.ifnull(item.getStringID(), ""));
		}
		repository.send(sessionID, documentID, "build", arguments.toArray(new String[0]));
	}

	@Override
	public void documentExecCscript(String sessionID, String documentID, int cscriptID, String options)
			throws ServerException {
		repository.send(sessionID, documentID, "script", "script", String.valueOf(cscriptID), "options", options);
	}
}
