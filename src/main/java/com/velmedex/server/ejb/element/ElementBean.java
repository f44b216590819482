package com.velmedex.server.ejb.element;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Stateless;

/**
 * Implements {@link ElementLocal}.
 */
@Stateless
public class ElementBean implements ElementLocal {

	@Override
	public boolean setImagePath(String sessionID, String documentID, int elementID, String path) throws ServerException {
		throw new ServerException(-1, this, "ElementLocal.setImagePath is not implemented yet");
	}

	@Override
	public boolean setValue(String sessionID, String documentID, int elementID, int paragraph, String value, String options)
			throws ServerException {
		throw new ServerException(-1, this, "ElementLocal.setValue is not implemented yet");
	}

	@Override
	public boolean setCellValue(String sessionID, String documentID, int tableID, int col, int row, String value,
			String options) throws ServerException {
		throw new ServerException(-1, this, "ElementLocal.setCellValue is not implemented yet");
	}
}
