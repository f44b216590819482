package com.velmedex.server.ejb.document;

import com.velmedex.server.ejb.indesignserver.proxy.DocumentMetadata;
import com.velmedex.server.ejb.placeholder.RecordID;
import com.velmedex.server.exception.ServerException;

import javax.activation.DataHandler;
import javax.ejb.Stateless;

/**
 * Implements {@link DocumentLocal}.
 */
@Stateless
public class DocumentBean implements DocumentLocal {

	@Override
	public String register(String sessionID, String documentID, String path) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.register is not implemented yet");
	}

	@Override
	public void unregister(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.unregister is not implemented yet");
	}

	@Override
	public boolean documentExists(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.documentExists is not implemented yet");
	}

	@Override
	public int getPageCount(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.getPageCount is not implemented yet");
	}

	@Override
	public String getElements(String sessionID, String documentID, String options) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.getElements is not implemented yet");
	}

	@Override
	public String getSpreads(String sessionID, String documentID, String options) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.getSpreads is not implemented yet");
	}

	@Override
	public String getCometGroups(String sessionID, String documentID, String options) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.getCometGroups is not implemented yet");
	}

	@Override
	public boolean save(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.save is not implemented yet");
	}

	@Override
	public boolean close(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.close is not implemented yet");
	}

	@Override
	public boolean closeSynchronized(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.closeSynchronized is not implemented yet");
	}

	@Override
	public boolean deleteFile(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.deleteFile is not implemented yet");
	}

	@Override
	public String tmpCopy(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.tmpCopy is not implemented yet");
	}

	@Override
	public boolean setup(String sessionID, String documentID, String setupOptions, boolean synchronous)
			throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.setup is not implemented yet");
	}

	@Override
	public DataHandler download(String sessionID, String documentID) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.download is not implemented yet");
	}

	@Override
	public void upload(String sessionID, String documentID, byte[] data) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.upload is not implemented yet");
	}

	@Override
	public DataHandler generatePDF(String sessionID, String documentID, String pdfProfileName, String options)
			throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.generatePDF is not implemented yet");
	}

	@Override
	public String execTemplate(String sessionID, String documentID, RecordID recordID, int templateID, String setupOptions,
			String options) throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.execTemplate is not implemented yet");
	}

	@Override
	public void execCScript(String sessionID, String documentID, int scriptID, String arguments, String pdfProfile)
			throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.execCScript is not implemented yet");
	}

	@Override
	public DocumentMetadata getDocumentMetadata(String sessionID, String documentID, boolean useCache, boolean forUpdate)
			throws ServerException {
		throw new ServerException(-1, this, "DocumentLocal.getDocumentMetadata is not implemented yet");
	}
}
