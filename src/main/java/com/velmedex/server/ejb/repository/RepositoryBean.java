/*
 * Keeps an in-memory registry of documents per dataset and routes commands on them to InDesign
 * Server instances. getDocumentInfo resolves an unknown id through a puc_file row, a file path or
 * a puc_document label, then registers it; register replaces an entry whose path changed and
 * closes the old one. send opens the document on the least loaded running instance when it is not
 * open yet, and retries once when the instance answers that the document is not open; close clears
 * that link. The map is shared by all callers, and send and close lock the DocumentInfo, so
 * commands on one document run one at a time.
 */
package com.velmedex.server.ejb.repository;

import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentInfo;
import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.indesignserver.proxy.InDesignServerPoolLocal;
import com.velmedex.server.exception.InvalidSessionException;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the registered documents in memory, by dataset and id, and sends their commands to the InDesign Server
 * instances.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RepositoryBean implements RepositoryLocal {

	private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryBean.class);

	/** Answer code of an instance for a document it does not have open (it was restarted). */
	private static final int NOT_OPEN = 409;

	/** The documents by "&lt;dataset name&gt;/&lt;document id&gt;": an id names a document within one dataset. */
	private final Map<String, DocumentInfo> documents = new ConcurrentHashMap<>();

	@EJB
	private InDesignServerPoolLocal pool;

	@EJB
	private InDesignServerSettings settings;

	@Override
	public DocumentInfo[] getOpenedDocuments() {
		// Only documents linked to an instance count as opened; a registered document nobody has
		// sent a command to yet is left out.
		return documents.values().stream().filter(d -> d.getServerInstance() != null).toArray(DocumentInfo[]::new);
	}

	@Override
	public DocumentInfo getDocumentInfo(String sessionID, String documentID) throws ServerException {
		SessionInfo session = SessionInfo.requireNormalSession(sessionID, getClass().getName());
		// The key joins dataset name and id, e.g. dataset "A" and id "12" give "A/12", so equal
		// ids in two datasets stay apart.
		DocumentInfo info = documents.get(key(session, documentID));
		if (info != null) {
			return info;
		}
		File file = null;
		if (documentID != null && !documentID.isEmpty()) {
			// A digits-only id such as "42" is looked up only as a puc_file id, never as a path;
			// other ids must name a renderer file below the document root or the upload folder.
			file = documentID.matches("\\d+") ? pucFile(session, "SELECT filepath, filename FROM puc_file WHERE id = ?", documentID) : pathFile(documentID);
			if (file == null) {
				// an uploaded document's name or path: the first file of the puc_document with that label
				file = pucFile(session, "SELECT f.filepath, f.filename FROM puc_file f JOIN puc_document d ON d.id = f.document_id WHERE d.label = ? ORDER BY f.id", documentID);
			}
		}
		if (file == null) {
			throw new ServerException(-40, this, "Document '" + documentID + "' is not registered.");
		}
		// Registered as not temporary, so register checks that the file exists; the key is the id
		// as given, so "42" and a path to the same file make two entries.
		return register(sessionID, documentID, file.getPath(), false);
	}

	/**
	 * The file of the first puc_file row that the query (filepath, filename) selects for the key: filename in its
	 * filepath (relative to the document root), or without a filepath in the dataset's master documents folder or the
	 * document root.
	 */
	private File pucFile(SessionInfo session, String sql, String key) throws ServerException {
		try (Connection conn = session.getConn(null, null); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, key);
			try (ResultSet r = ps.executeQuery()) {
				// No row, or a row without a filename, yields null so that the caller falls back
				// to the label lookup or fails with -40.
				if (!r.next() || r.getString(2) == null) {
					return null;
				}
				String dir = CASUtils.ifnull(r.getString(1), "");
				String root = settings.getDocumentRootPath();
				// Without a filepath the dataset's master_documents folder is tried before the
				// root; the first folder that holds the file wins.
				for (File folder : dir.isEmpty() ? new File[] { new File(root + "/" + session.getDataSetLabel() + "/master_documents"), new File(root) }
						: new File[] { new File(dir).isAbsolute() ? new File(dir) : new File(root, dir) }) {
					if (new File(folder, r.getString(2)).isFile()) {
						return new File(folder, r.getString(2));
					}
				}
				return null;
			}
		} catch (SQLException | RuntimeException e) {
			throw new ServerException(-41, this, "Unable to read puc_file " + key + ": " + e.getMessage());
		}
	}

	private static String key(SessionInfo session, String documentID) {
		return session.getDataSetName() + "/" + CASUtils.ifnull(documentID, "");
	}

	/** The renderer file that a path names, when it lies below the document root or the upload folder. */
	private File pathFile(String path) throws ServerException {
		try {
			File file = new File(path);
			if (!file.isAbsolute()) {
				file = new File(settings.getDocumentRootPath(), path);
			}
			// The canonical form resolves ".." before the prefix test: with root /data/docs,
			// "../etc/a.indd" becomes /data/etc/a.indd and is rejected.
			file = file.getCanonicalFile();
			if (!file.isFile() || !file.getName().toLowerCase().endsWith(settings.getRendererFileType().toLowerCase())) {
				return null;
			}
			for (String root : new String[] { settings.getDocumentRootPath(), settings.getUploadDirectory() }) {
				// The separator is appended so that a root /data/docs does not accept
				// /data/docs2/a.indd.
				if (file.getPath().startsWith(new File(root).getCanonicalPath() + File.separator)) {
					return file;
				}
			}
			return null;
		} catch (IOException e) {
			throw new ServerException(-42, this, "Invalid document path '" + path + "': " + e.getMessage());
		}
	}

	@Override
	public DocumentInfo register(String sessionID, String documentID, String path, boolean temporary) throws ServerException {
		SessionInfo session = SessionInfo.requireNormalSession(sessionID, getClass().getName());
		// A temporary document may be registered before its file exists; a permanent one needs the
		// file now.
		if (documentID == null || documentID.isEmpty() || path == null || !temporary && !new File(path).isFile()) {
			throw new ServerException(-43, this, "Cannot register '" + documentID + "': the file '" + path + "' does not exist.");
		}
		// Documents of ended sessions are cleaned up on each registration, not on a timer.
		dropOrphans();
		DocumentInfo old = documents.get(key(session, documentID));
		// Same path: the existing entry, with its instance link, is kept.
		if (old != null && old.getFilename().equals(path)) {
			return old;
		}
		if (old != null) {
			// A changed path closes the old entry with save before the new one replaces it.
			unregister(sessionID, documentID);
		}
		DocumentInfo info = new DocumentInfo(documentID, path, sessionID, temporary);
		documents.put(key(session, documentID), info);
		return info;
	}

	/** Drops the temporary documents of sessions that have ended: their files went with the session's tmp folder. */
	private void dropOrphans() {
		for (DocumentInfo info : documents.values()) {
			if (info.isTemporary()) {
				try {
					SessionInfo.requireNormalSession(info.getSessionID(), getClass().getName());
				} catch (InvalidSessionException e) {
					// ConcurrentHashMap allows removal while its values are iterated; the document
					// is closed without saving because its session is gone.
					documents.values().remove(info);
					closeQuietly(info, false);
				}
			}
		}
	}

	private void closeQuietly(DocumentInfo info, boolean save) {
		try {
			close(info, save);
		} catch (ServerException e) {
			LOGGER.warn("Unable to close " + info.getFilename() + ": " + e.getMessage());
		}
	}

	@Override
	public DocumentInfo unregister(String sessionID, String documentID) throws ServerException {
		DocumentInfo info = documents.remove(key(SessionInfo.requireNormalSession(sessionID, getClass().getName()), documentID));
		if (info == null) {
			throw new ServerException(-40, this, "Document '" + documentID + "' is not registered.");
		}
		close(info, true);
		return info;
	}

	@Override
	public boolean close(String sessionID, String documentID, boolean save) throws ServerException {
		// An id missing from the map is resolved and registered first; it then has no instance, so
		// the result is false.
		return close(getDocumentInfo(sessionID, documentID), save);
	}

	private boolean close(DocumentInfo info, boolean save) throws ServerException {
		synchronized (info) {
			InDesignServerInstance instance = info.getServerInstance();
			if (instance == null) {
				return false;
			}
			// The link is cleared before the command is sent, so the document counts as closed
			// even when the close command fails.
			info.setServerInstance(null);
			try {
				instance.send("close", arguments(info, "save", String.valueOf(save)));
			} catch (ServerException e) {
				// NOT_OPEN means the instance no longer has the document, which is the wanted end
				// state.
				if (e.getErrorCode() != NOT_OPEN) {
					throw e;
				}
			}
			return true;
		}
	}

	@Override
	public String send(String sessionID, String documentID, String command, String... arguments) throws ServerException {
		DocumentInfo info = getDocumentInfo(sessionID, documentID);
		synchronized (info) {
			try {
				return open(info).send(command, arguments(info, arguments));
			} catch (ServerException e) {
				if (e.getErrorCode() != NOT_OPEN) {
					throw e;
				}
				// the instance was restarted: open the document again
				info.setServerInstance(null);
				return open(info).send(command, arguments(info, arguments));
			}
		}
	}

	@Override
	public byte[] sendForFile(String sessionID, String documentID, String command, String... arguments) throws ServerException {
		File out = new File(settings.getTmpPath(), "render_" + UUID.randomUUID());
		// Two arguments "a","b" become "a","b","out","<tmp path>", telling the instance where to
		// write its result.
		String[] all = new String[arguments.length + 2];
		System.arraycopy(arguments, 0, all, 0, arguments.length);
		all[arguments.length] = "out";
		all[arguments.length + 1] = out.getAbsolutePath();
		try {
			send(sessionID, documentID, command, all);
			return Files.readAllBytes(out.toPath());
		} catch (IOException e) {
			throw new ServerException(-44, this, command + " of '" + documentID + "' wrote no file: " + e.getMessage());
		} finally {
			// The output file is deleted in every case, also when the command or the read fails.
			out.delete();
		}
	}

	/** Opens the document on the running instance with the fewest open documents, unless one has it open. */
	private InDesignServerInstance open(DocumentInfo info) throws ServerException {
		if (info.getServerInstance() != null) {
			return info.getServerInstance();
		}
		InDesignServerInstance best = pick();
		// When no instance is running yet, every instance is checked once and the pick repeated
		// before giving up with -30.
		if (best == null) {
			// the observer may not have reached the instances yet
			pool.getAllInstances().forEach(InDesignServerInstance::check);
			best = pick();
		}
		if (best == null) {
			throw new ServerException(-30, this, "No InDesign Server instance is running.");
		}
		best.send("open", arguments(info));
		// The link is set only after open succeeds, so a failed open leaves the document unopened
		// and the next send tries again.
		info.setServerInstance(best);
		return best;
	}

	private InDesignServerInstance pick() {
		InDesignServerInstance best = null;
		long fewest = Long.MAX_VALUE;
		for (InDesignServerInstance instance : pool.getAllInstances()) {
			// Load counts documents of all datasets; with counts 2 and 0 the second instance is
			// chosen, and on a tie the first in pool order wins because of the strict comparison.
			long count = documents.values().stream().filter(d -> d.getServerInstance() == instance).count();
			if (instance.getStatus().isRunning() && count < fewest) {
				best = instance;
				fewest = count;
			}
		}
		return best;
	}

	/** The arguments of a command as properties text: the document's path and the given name/value pairs. */
	private static String arguments(DocumentInfo info, String... pairs) {
		Properties p = new Properties();
		p.setProperty("path", new File(info.getFilename()).getAbsolutePath());
		// Pairs are read two at a time; a trailing name without value is dropped and a null value
		// is sent as "".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			p.setProperty(pairs[i], CASUtils.ifnull(pairs[i + 1], ""));
		}
		StringWriter w = new StringWriter();
		try {
			p.store(w, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return w.toString();
	}

	/**
	 * @return the bytes as DataHandler of the given content type and name
	 */
	public static DataHandler toDataHandler(final byte[] data, final String contentType, final String name) {
		return new DataHandler(new DataSource() {
			@Override
			public InputStream getInputStream() {
				// A new stream on each call lets the handler be read more than once.
				return new ByteArrayInputStream(data);
			}

			@Override
			public OutputStream getOutputStream() throws IOException {
				throw new IOException("read only");
			}

			@Override
			public String getContentType() {
				return contentType;
			}

			@Override
			public String getName() {
				return name;
			}
		});
	}
}
