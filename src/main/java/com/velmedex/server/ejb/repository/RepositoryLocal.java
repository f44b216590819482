package com.velmedex.server.ejb.repository;

import com.velmedex.server.ejb.document.DocumentInfo;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * The registry of the documents: which file a document id names, which session registered it and which
 * InDesign Server instance has it open; sends the instances their commands for a document.
 */
@Local
public interface RepositoryLocal {

	DocumentInfo[] getOpenedDocuments();

	/**
	 * @return the document registered under the id in the session's dataset. An id that is not registered yet is
	 *         registered on the fly when it is the id of a puc_file row of the session's dataset, the path of a
	 *         renderer file below the document root or the upload folder, or the label of a puc_document with a file.
	 */
	DocumentInfo getDocumentInfo(String sessionID, String documentID) throws ServerException;

	/**
	 * Registers the file under the id; a file that is not temporary must exist.
	 * @param temporary true for a file the server made itself in the session's tmp folder
	 */
	DocumentInfo register(String sessionID, String documentID, String path, boolean temporary) throws ServerException;

	/** Closes the document (saving its changes) when it is open, and removes it from the registry. */
	DocumentInfo unregister(String sessionID, String documentID) throws ServerException;

	/**
	 * Sends a command for the document to the instance that has it open; a document that is not open is opened on
	 * the running instance with the fewest open documents first.
	 * @param arguments pairs of argument names and values; the document's path is added
	 * @return the instance's answer
	 */
	String send(String sessionID, String documentID, String command, String... arguments) throws ServerException;

	/**
	 * Like {@link #send}, for a command that writes its result to the file named by the argument "out".
	 * @return the bytes of that file
	 */
	byte[] sendForFile(String sessionID, String documentID, String command, String... arguments) throws ServerException;

	/**
	 * Closes the document on its instance.
	 * @param save true writes its changes to the file first
	 * @return false when it was not open
	 */
	boolean close(String sessionID, String documentID, boolean save) throws ServerException;
}
