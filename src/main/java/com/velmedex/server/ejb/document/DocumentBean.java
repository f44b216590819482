package com.velmedex.server.ejb.document;

import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.indesignserver.Comet;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.indesignserver.proxy.DocumentMetadata;
import com.velmedex.server.ejb.placeholder.RecordID;
import com.velmedex.server.ejb.publication.PlanningDB;
import com.velmedex.server.ejb.repository.RepositoryBean;
import com.velmedex.server.ejb.repository.RepositoryLocal;
import com.velmedex.server.exception.InvalidSessionException;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Implements {@link DocumentLocal}: the registry ({@link RepositoryLocal}) knows the files, the InDesign Server
 * instances do the rendering. Files the server makes itself (uploads under a new id, copies, built documents) live in
 * the session's tmp folder.
 */
@Stateless
public class DocumentBean implements DocumentLocal {

	@EJB
	private RepositoryLocal repository;

	@EJB
	private InDesignServerSettings settings;

	/** A new file in the session's tmp folder, named after the id (made a file name) or a new one. */
	private File newFile(String sessionID, String documentID) throws ServerException {
		String name = documentID != null ? CASUtils.path2string(documentID) : UUID.randomUUID() + settings.getRendererFileType();
		return new File(SessionInfo.requireNormalSession(sessionID, getClass().getName()).getTmpPath(), name);
	}

	@Override
	public String register(String sessionID, String documentID, String path) throws ServerException {
		return repository.register(sessionID, documentID, path, false).getDocumentID();
	}

	@Override
	public void unregister(String sessionID, String documentID) throws ServerException {
		repository.unregister(sessionID, documentID);
	}

	@Override
	public boolean documentExists(String sessionID, String documentID) throws ServerException {
		try {
			return new File(repository.getDocumentInfo(sessionID, documentID).getFilename()).isFile();
		} catch (InvalidSessionException e) {
			throw e;
		} catch (ServerException e) {
			return false;
		}
	}

	@Override
	public int getPageCount(String sessionID, String documentID) throws ServerException {
		return Integer.parseInt(answer(repository.send(sessionID, documentID, "info")).getProperty("pages"));
	}

	private static Properties answer(String text) throws ServerException {
		Properties p = new Properties();
		try {
			p.load(new StringReader(text));
		} catch (IOException e) {
			throw new ServerException(-1, DocumentBean.class, e.getMessage());
		}
		return p;
	}

	@Override
	public String getElements(String sessionID, String documentID, String options) throws ServerException {
		return repository.send(sessionID, documentID, "elements", "options", options);
	}

	@Override
	public String getSpreads(String sessionID, String documentID, String options) throws ServerException {
		return repository.send(sessionID, documentID, "spreads", "options", options);
	}

	@Override
	public String getCometGroups(String sessionID, String documentID, String options) throws ServerException {
		return repository.send(sessionID, documentID, "groups", "options", options);
	}

	/** Writes the changes of an open document to its file; a closed document's file is up to date. */
	@Override
	public boolean save(String sessionID, String documentID) throws ServerException {
		DocumentInfo info = repository.getDocumentInfo(sessionID, documentID);
		if (info.getServerInstance() != null) {
			repository.send(sessionID, documentID, "save");
		}
		return new File(info.getFilename()).isFile();
	}

	/** Closes the document, saving its changes; false when it was not open. */
	@Override
	public boolean close(String sessionID, String documentID) throws ServerException {
		return repository.close(sessionID, documentID, true);
	}

	/** Closes the document and returns once the instance has closed it (every command is answered synchronously). */
	@Override
	public boolean closeSynchronized(String sessionID, String documentID) throws ServerException {
		return close(sessionID, documentID);
	}

	/** Closes the document without saving, deletes its file and unregisters it. */
	@Override
	public boolean deleteFile(String sessionID, String documentID) throws ServerException {
		repository.close(sessionID, documentID, false);
		DocumentInfo info = repository.unregister(sessionID, documentID);
		return new File(info.getFilename()).delete();
	}

	/** Copies the document (with its unsaved changes) into the session's tmp folder and registers the copy. */
	@Override
	public String tmpCopy(String sessionID, String documentID) throws ServerException {
		DocumentInfo info = repository.getDocumentInfo(sessionID, documentID);
		File copy = newFile(sessionID, null);
		if (info.getServerInstance() != null) {
			repository.send(sessionID, documentID, "save", "to", copy.getAbsolutePath());
		} else {
			try {
				Files.copy(new File(info.getFilename()).toPath(), copy.toPath());
			} catch (IOException e) {
				throw new ServerException(-45, this, "Unable to copy '" + documentID + "': " + e.getMessage());
			}
		}
		return repository.register(sessionID, copy.getName(), copy.getAbsolutePath(), true).getDocumentID();
	}

	/** Applies setup options such as "width:W;height:H;" (points) to the document. */
	@Override
	public boolean setup(String sessionID, String documentID, String setupOptions, boolean synchronous) throws ServerException {
		repository.send(sessionID, documentID, "setup", "setup", setupOptions);
		return true;
	}

	@Override
	public DataHandler download(String sessionID, String documentID) throws ServerException {
		File file = new File(repository.getDocumentInfo(sessionID, documentID).getFilename());
		try {
			return RepositoryBean.toDataHandler(Files.readAllBytes(file.toPath()), "application/octet-stream", file.getName());
		} catch (IOException e) {
			throw new ServerException(-46, this, "Unable to read '" + documentID + "': " + e.getMessage());
		}
	}

	/**
	 * Replaces the file of the document by the data (an open document is closed first without saving), or stores the
	 * data as a new document of the session under that id.
	 */
	@Override
	public void upload(String sessionID, String documentID, byte[] data) throws ServerException {
		File file;
		try {
			DocumentInfo info = repository.getDocumentInfo(sessionID, documentID);
			repository.close(sessionID, documentID, false);
			file = new File(info.getFilename());
		} catch (InvalidSessionException e) {
			throw e;
		} catch (ServerException e) {
			if (documentID == null || documentID.isEmpty()) {
				throw new ServerException(-47, this, "Upload without a document id.");
			}
			file = newFile(sessionID, documentID);
			repository.register(sessionID, documentID, file.getAbsolutePath(), true);
		}
		try {
			Files.write(file.toPath(), data == null ? new byte[0] : data);
		} catch (IOException e) {
			throw new ServerException(-48, this, "Unable to store '" + documentID + "': " + e.getMessage());
		}
	}

	@Override
	public DataHandler generatePDF(String sessionID, String documentID, String pdfProfileName, String options)
			throws ServerException {
		String profile = pdfProfileName == null || pdfProfileName.isEmpty() ? Comet.DEFAULT_PDF_PROFILE : pdfProfileName;
		byte[] pdf = repository.sendForFile(sessionID, documentID, "pdf", "profile", profile, "options", options);
		return RepositoryBean.toDataHandler(pdf, "application/pdf", new File(documentID).getName() + ".pdf");
	}

	/**
	 * Runs a template for a record. Without a document id it builds a new document (of the size the setup options
	 * give, A4 otherwise) in the session's tmp folder; the document stays open.
	 * @return the id of the document
	 */
	@Override
	public String execTemplate(String sessionID, String documentID, RecordID recordID, int templateID, String setupOptions,
			String options) throws ServerException {
		String id = documentID;
		if (id == null) {
			File file = newFile(sessionID, null);
			id = repository.register(sessionID, file.getName(), file.getAbsolutePath(), true).getDocumentID();
			if (setupOptions != null && !setupOptions.isEmpty()) {
				setup(sessionID, id, setupOptions, true);
			}
		}
		String record = recordID.getId1() + "," + recordID.getId2() + "," + recordID.getId3() + "," + recordID.getStringID();
		try {
			repository.send(sessionID, id, "template", "template", String.valueOf(templateID), "record", record);
		} catch (ServerException e) {
			if (documentID == null) {
				deleteFile(sessionID, id);
			}
			throw e;
		}
		repository.send(sessionID, id, "save");
		return id;
	}

	@Override
	public void execCScript(String sessionID, String documentID, int scriptID, String arguments, String pdfProfile)
			throws ServerException {
		repository.send(sessionID, documentID, "script", "script", String.valueOf(scriptID), "arguments", arguments);
	}

	/**
	 * The metadata stored for a document: the .meta file beside its file, named after the file or (as the upload
	 * writes it) after the document id, with or without the renderer file type. The document's file is the one
	 * registered for it in puc_file (documentID a puc_document id), else the one the registry knows. useCache is not
	 * used: the small file is read every time.
	 *
	 * @param forUpdate true gives new (unsaved) metadata beside the file when none is stored
	 * @return the metadata, or null when none is stored and forUpdate is false
	 */
	@Override
	public DocumentMetadata getDocumentMetadata(String sessionID, String documentID, boolean useCache, boolean forUpdate)
			throws ServerException {
		File file = null;
		try (Connection conn = PlanningDB.open(sessionID, this); PreparedStatement ps = conn.prepareStatement(
				"SELECT filepath, filename FROM puc_file WHERE CAST(document_id AS VARCHAR) = ? AND filename IS NOT NULL ORDER BY id")) {
			ps.setString(1, CASUtils.ifnull(documentID, ""));
			try (ResultSet r = ps.executeQuery()) {
				if (r.next()) {
					File dir = new File(CASUtils.ifnull(r.getString(1), ""));
					file = new File(dir.isAbsolute() ? dir : new File(settings.getDocumentRootPath(), dir.getPath()), r.getString(2));
				}
			}
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getDocumentMetadata(" + documentID + "): " + e.getMessage(), e);
		}
		if (file == null) {
			file = new File(repository.getDocumentInfo(sessionID, documentID).getFilename());
		}
		File folder = file.getAbsoluteFile().getParentFile();
		String name = CASUtils.path2string(documentID);
		try {
			for (File meta : new File[] { new File(file.getPath() + ".meta"), new File(folder, name + settings.getRendererFileType() + ".meta"),
					new File(folder, name + ".meta") }) {
				if (meta.isFile()) {
					return DocumentMetadata.getDocumentMetadata(meta.getPath(), documentID, false);
				}
			}
			return forUpdate ? DocumentMetadata.getDocumentMetadata(file.getPath() + ".meta", documentID, true) : null;
		} catch (IOException e) {
			throw new ServerException(-1, this, "Unable to read the metadata of " + documentID + ": " + e.getMessage(), e);
		}
	}
}
