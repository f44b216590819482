/*
 * Declares the local view that StandardDBBean implements. Each call takes a session ID first and
 * returns a Result with no checked exception, since the bean turns a ServerException into an error
 * Result.
 */
package com.velmedex.cas.server.standarddb;

import com.velmedex.cas.server.Result;

import javax.ejb.Local;

/**
 * Local business interface of the standard database: selections, find statements, templates, grids, placeholders and structure comparison.
 */
@Local
public interface StandardDBLocal {

	Result insertSelectedItem(String sessionID, String selectionID, String id1, String id2, String id3, String stringID, String sort, String templateID);

	Result getAllFindStatments(String sessionID, String classID);

	/**
	 * Template, page template and grid lists are cached per dataset and argument set until
	 * StandardDBBean.clearCache empties the cache.
	 */
	Result getTemplates(String sessionID, String firstEntryLabel, String withPreviews, String search);

	Result getPageTemplates(String sessionID, String firstEntryLabel, String withPreviews, String search);

	Result getGrids(String sessionID, String firstEntryLabel, String withPreviews, String search);

	Result getPlaceholderName(String sessionID, String placeholderID);

	Result compareStructures(String sessionID, String sessionID2, String panelstatmentID, String id1, String id2, String id3, String stringID, String label, String id1_2, String id2_2, String id3_2, String label_2, String imageUrl);
}
