package com.velmedex.server.ejb.document;

import com.velmedex.server.ejb.indesignserver.proxy.DocumentMetadata;
import com.velmedex.server.ejb.placeholder.RecordID;
import com.velmedex.server.exception.ServerException;

import javax.activation.DataHandler;
import javax.ejb.Local;

/**
 * Documents rendered by InDesign Server: registration, opening and closing, files, PDF, templates and scripts.
 */
@Local
public interface DocumentLocal {

	/** Registers the file at path under documentID and gives the id it is registered under. */
	String register(String sessionID, String documentID, String path) throws ServerException;

	void unregister(String sessionID, String documentID) throws ServerException;

	boolean documentExists(String sessionID, String documentID) throws ServerException;

	int getPageCount(String sessionID, String documentID) throws ServerException;

	String getElements(String sessionID, String documentID, String options) throws ServerException;

	String getSpreads(String sessionID, String documentID, String options) throws ServerException;

	String getCometGroups(String sessionID, String documentID, String options) throws ServerException;

	boolean save(String sessionID, String documentID) throws ServerException;

	boolean close(String sessionID, String documentID) throws ServerException;

	boolean closeSynchronized(String sessionID, String documentID) throws ServerException;

	boolean deleteFile(String sessionID, String documentID) throws ServerException;

	/** Copies the document to a temporary one and gives the id of the copy. */
	String tmpCopy(String sessionID, String documentID) throws ServerException;

	boolean setup(String sessionID, String documentID, String setupOptions, boolean synchronous) throws ServerException;

	DataHandler download(String sessionID, String documentID) throws ServerException;

	void upload(String sessionID, String documentID, byte[] data) throws ServerException;

	DataHandler generatePDF(String sessionID, String documentID, String pdfProfileName, String options) throws ServerException;

	/** Runs a template for a record and gives the id of the document that was built. */
	String execTemplate(String sessionID, String documentID, RecordID recordID, int templateID, String setupOptions,
			String options) throws ServerException;

	void execCScript(String sessionID, String documentID, int scriptID, String arguments, String pdfProfile)
			throws ServerException;

	DocumentMetadata getDocumentMetadata(String sessionID, String documentID, boolean useCache, boolean forUpdate)
			throws ServerException;
}
