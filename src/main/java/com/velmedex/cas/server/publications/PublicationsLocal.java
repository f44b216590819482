/*
 * Declares the local EJB view of publication planning. Every call except hello and the five
 * component info getters takes the session ID first. Ids, positions, sizes, sort keys and flags
 * all travel as strings. Operations that declare ServerException report failures by throwing it;
 * the rest declare no checked exception.
 */
package com.velmedex.cas.server.publications;

import com.velmedex.cas.server.Result;
import com.velmedex.server.ejb.publication.ListResult;
import com.velmedex.server.exception.ServerException;

import java.util.HashMap;

import javax.ejb.Local;

/**
 * Publication planning: publications, their documents, pages and page notes, the panel statements
 * and the information about the component. The same bean also serves {@code ToDoLocal}.
 */
@Local
public interface PublicationsLocal {

	/**
	 * The same resources come in two shapes, a flat list and a tree, both wrapped in a Result.
	 */
	Result getRessourcesAsList(String sessionID);

	Result getRessourcesAsTree(String sessionID);

	Result hello(String hellomsg);

	String getComponentName();

	String getSerialNumber();

	String getProvider();

	String getID();

	String getInfoString();

	String getBeanInfo();

	Result publicationTypeInsertUpdate(String sessionID, String id, String label, String keynameOfEntity);

	Result getPageNotes(String sessionID, String pageId);

	Result pageNotesInsertUpdate(String sessionID, String id, String txt, String posx, String posy, String pageId);

	Result deletePageNote(String sessionID, String id);

	/**
	 * Moves a note on its page, while changePageNoteWindowPosition also sets the size and
	 * visibility of the note's window.
	 */
	Result changePageNotePosition(String sessionID, String id, String posx, String posy);

	Result changePageNoteWindowPosition(String sessionID, String id, String posx, String posy, String width, String height,
			String visible);

	Result getMasterDocumentsList(String sessionID);

	/**
	 * Returns a plain String rather than a Result, so a failure arrives as a thrown
	 * ServerException.
	 */
	String getNextIds(String sessionID) throws ServerException;

	/**
	 * Parameter values come in a map keyed by name; recursive is a Boolean object, so callers can
	 * pass null.
	 */
	String execPanelStatement(String sessionID, String panelStatementID, HashMap<String, String> params, Boolean recursive,
			String whereKey, String whereValue) throws ServerException;

	/** @return width at index 0, height at index 1 */
	String[] getPageSize(String sessionID, String documentID, String pageID) throws ServerException;

	/** @return width at index 0, height at index 1 */
	String[] getSpreadSize(String sessionID, String documentID, String spreadID) throws ServerException;

	/**
	 * These list readers return ListResult arrays instead of a Result.
	 */
	ListResult[] getOnlySpreadList(String sessionID, String publicationID, String documentID, String publicationSubStatement)
			throws ServerException;

	ListResult[] getDocumentList(String sessionID, String panelStatementId, String publicationID, String publicationStatementID,
			String isBranch, String onlyExist) throws ServerException;

	ListResult[] getOnlyPublicationTree(String sessionID, String publicationID, String panelStatementId, String level)
			throws ServerException;

	Result updateFieldOfPublicationObject(String sessionID, String objectName, String objectID, String fieldName,
			String panelStatmentID, String fieldValue) throws ServerException;

	/**
	 * Pages, documents and publications all take a sort key, a deleted flag, a parent id and a
	 * panel statement id in their insert-update calls.
	 */
	Result pageInsertUpdate(String sessionID, String id, String label, String documentID, String sort, String panelStatmentID,
			String deleted, String parentID, String spreadID) throws ServerException;

	Result documentInsertUpdate(String sessionID, String id, String label, String handlingKey, String sort, String description,
			String publicationID, String active, String panelStatmentID, String deleted, String parentID) throws ServerException;

	Result publicationInsertUpdate(String sessionID, String id, String label, String publicationType, String projectID,
			String publicationID, String sort, String active, String panelStatmentID, String description, String deleted,
			String parentID) throws ServerException;

	Result getPublicationTypes(String sessionID) throws ServerException;

	Result getPublicationTree(String sessionID, String onlyactive, String withdeleted, String panelStatmentID, String parentID,
			String itemType, String childID) throws ServerException;
}
