/*
 * Each call is answered by SpreadBean, which sends a command for the document through
 * RepositoryLocal to the InDesign Server instance that has it open.
 */
package com.velmedex.server.ejb.spread;

import com.velmedex.server.exception.ServerException;

import javax.activation.DataHandler;
import javax.ejb.Local;

/**
 * The spreads of a document: previews and elements.
 */
@Local
public interface SpreadLocal {

	/**
	 * The spread is counted from 0, resolution is in dpi, and the result is a JPEG.
	 */
	DataHandler getPreview(String sessionID, String documentID, int spread, double resolution, String options)
			throws ServerException;

	String getElements(String sessionID, String documentID, int spread, String options) throws ServerException;
}
