package com.velmedex.server.ejb.element;

import com.velmedex.server.ejb.repository.RepositoryLocal;
import com.velmedex.server.exception.ServerException;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Implements {@link ElementLocal} by the commands of the InDesign Server instance that has the document open. Each
 * method gives false when the document has no frame of that uid and kind.
 */
@Stateless
public class ElementBean implements ElementLocal {

	@EJB
	private RepositoryLocal repository;

	@Override
	public boolean setImagePath(String sessionID, String documentID, int elementID, String path) throws ServerException {
		return Boolean.parseBoolean(repository.send(sessionID, documentID, "setimage", "uid", String.valueOf(elementID), "value", path));
	}

	/** Sets one paragraph (counted from 0) of a text frame; a negative paragraph replaces the whole text. */
	@Override
	public boolean setValue(String sessionID, String documentID, int elementID, int paragraph, String value, String options)
			throws ServerException {
		return Boolean.parseBoolean(repository.send(sessionID, documentID, "setvalue", "uid", String.valueOf(elementID), "paragraph",
				String.valueOf(paragraph), "value", value, "options", options));
	}

	@Override
	public boolean setCellValue(String sessionID, String documentID, int tableID, int col, int row, String value,
			String options) throws ServerException {
		return Boolean.parseBoolean(repository.send(sessionID, documentID, "setcell", "uid", String.valueOf(tableID), "col",
				String.valueOf(col), "row", String.valueOf(row), "value", value, "options", options));
	}
}
