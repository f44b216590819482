package com.velmedex.cas.server.publications;

import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.importmodule.framework.result.CometContainerResult;
import com.velmedex.server.ejb.publication.ListResult;
import com.velmedex.server.ejb.todos.ToDoLocal;
import com.velmedex.server.exception.ServerException;

import java.util.HashMap;

import javax.ejb.Stateless;

/**
 * Implements {@link PublicationsLocal} and {@link ToDoLocal}: one bean under both names.
 */
@Stateless
public class PublicationsBean implements PublicationsLocal, ToDoLocal {

	@Override
	public Result getRessourcesAsList(String sessionID) {
		throw new UnsupportedOperationException("PublicationsLocal.getRessourcesAsList is not implemented yet");
	}

	@Override
	public Result getRessourcesAsTree(String sessionID) {
		throw new UnsupportedOperationException("PublicationsLocal.getRessourcesAsTree is not implemented yet");
	}

	@Override
	public Result hello(String hellomsg) {
		throw new UnsupportedOperationException("PublicationsLocal.hello is not implemented yet");
	}

	@Override
	public String getComponentName() {
		throw new UnsupportedOperationException("PublicationsLocal.getComponentName is not implemented yet");
	}

	@Override
	public String getSerialNumber() {
		throw new UnsupportedOperationException("PublicationsLocal.getSerialNumber is not implemented yet");
	}

	@Override
	public String getProvider() {
		throw new UnsupportedOperationException("PublicationsLocal.getProvider is not implemented yet");
	}

	@Override
	public String getID() {
		throw new UnsupportedOperationException("PublicationsLocal.getID is not implemented yet");
	}

	@Override
	public String getInfoString() {
		throw new UnsupportedOperationException("PublicationsLocal.getInfoString is not implemented yet");
	}

	@Override
	public String getBeanInfo() {
		throw new UnsupportedOperationException("PublicationsLocal.getBeanInfo is not implemented yet");
	}

	@Override
	public Result publicationTypeInsertUpdate(String sessionID, String id, String label, String keynameOfEntity) {
		throw new UnsupportedOperationException("PublicationsLocal.publicationTypeInsertUpdate is not implemented yet");
	}

	@Override
	public Result getPageNotes(String sessionID, String pageId) {
		throw new UnsupportedOperationException("PublicationsLocal.getPageNotes is not implemented yet");
	}

	@Override
	public Result pageNotesInsertUpdate(String sessionID, String id, String txt, String posx, String posy, String pageId) {
		throw new UnsupportedOperationException("PublicationsLocal.pageNotesInsertUpdate is not implemented yet");
	}

	@Override
	public Result deletePageNote(String sessionID, String id) {
		throw new UnsupportedOperationException("PublicationsLocal.deletePageNote is not implemented yet");
	}

	@Override
	public Result changePageNotePosition(String sessionID, String id, String posx, String posy) {
		throw new UnsupportedOperationException("PublicationsLocal.changePageNotePosition is not implemented yet");
	}

	@Override
	public Result changePageNoteWindowPosition(String sessionID, String id, String posx, String posy, String width,
			String height, String visible) {
		throw new UnsupportedOperationException("PublicationsLocal.changePageNoteWindowPosition is not implemented yet");
	}

	@Override
	public Result getMasterDocumentsList(String sessionID) {
		throw new UnsupportedOperationException("PublicationsLocal.getMasterDocumentsList is not implemented yet");
	}

	@Override
	public String getNextIds(String sessionID) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.getNextIds is not implemented yet");
	}

	@Override
	public String execPanelStatement(String sessionID, String panelStatementID, HashMap<String, String> params,
			Boolean recursive, String whereKey, String whereValue) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.execPanelStatement is not implemented yet");
	}

	@Override
	public String[] getPageSize(String sessionID, String documentID, String pageID) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.getPageSize is not implemented yet");
	}

	@Override
	public String[] getSpreadSize(String sessionID, String documentID, String spreadID) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.getSpreadSize is not implemented yet");
	}

	@Override
	public ListResult[] getOnlySpreadList(String sessionID, String publicationID, String documentID,
			String publicationSubStatement) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.getOnlySpreadList is not implemented yet");
	}

	@Override
	public ListResult[] getDocumentList(String sessionID, String panelStatementId, String publicationID,
			String publicationStatementID, String isBranch, String onlyExist) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.getDocumentList is not implemented yet");
	}

	@Override
	public ListResult[] getOnlyPublicationTree(String sessionID, String publicationID, String panelStatementId, String level)
			throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.getOnlyPublicationTree is not implemented yet");
	}

	@Override
	public Result updateFieldOfPublicationObject(String sessionID, String objectName, String objectID, String fieldName,
			String panelStatmentID, String fieldValue) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.updateFieldOfPublicationObject is not implemented yet");
	}

	@Override
	public Result pageInsertUpdate(String sessionID, String id, String label, String documentID, String sort,
			String panelStatmentID, String deleted, String parentID, String spreadID) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.pageInsertUpdate is not implemented yet");
	}

	@Override
	public Result documentInsertUpdate(String sessionID, String id, String label, String handlingKey, String sort,
			String description, String publicationID, String active, String panelStatmentID, String deleted, String parentID)
			throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.documentInsertUpdate is not implemented yet");
	}

	@Override
	public Result publicationInsertUpdate(String sessionID, String id, String label, String publicationType,
			String projectID, String publicationID, String sort, String active, String panelStatmentID, String description,
			String deleted, String parentID) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.publicationInsertUpdate is not implemented yet");
	}

	@Override
	public Result getPublicationTypes(String sessionID) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.getPublicationTypes is not implemented yet");
	}

	@Override
	public Result getPublicationTree(String sessionID, String onlyactive, String withdeleted, String panelStatmentID,
			String parentID, String itemType, String childID) throws ServerException {
		throw new ServerException(-1, this, "PublicationsLocal.getPublicationTree is not implemented yet");
	}

	@Override
	public CometContainerResult[] getProjectTree(String sessionID, String id) throws ServerException {
		throw new ServerException(-1, this, "ToDoLocal.getProjectTree is not implemented yet");
	}
}
