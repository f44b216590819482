/*
 * Declares local bean operations that write into a document's frames, each addressed by its frame
 * uid: an image path, text and table cells.
 */
package com.velmedex.server.ejb.element;

import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * The frames of a document: their text, table cells and images.
 */
@Local
public interface ElementLocal {

	boolean setImagePath(String sessionID, String documentID, int elementID, String path) throws ServerException;

	boolean setValue(String sessionID, String documentID, int elementID, int paragraph, String value, String options)
			throws ServerException;

	/**
	 * The table is addressed by its frame uid, and col and row pick the cell inside it.
	 */
	boolean setCellValue(String sessionID, String documentID, int tableID, int col, int row, String value, String options)
			throws ServerException;
}
