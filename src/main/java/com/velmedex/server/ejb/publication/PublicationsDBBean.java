package com.velmedex.server.ejb.publication;

import com.velmedex.server.cache.CacheEntry;
import com.velmedex.server.cache.FileCache;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.repository.RepositoryLocal;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;
import com.velmedex.server.utils.ScaleJPG;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.imageio.ImageIO;

/**
 * Implements {@link PublicationsDBLocal}; also reads a stored spread preview for callers that hold a connection.
 */
@Stateless
public class PublicationsDBBean implements PublicationsDBLocal {

	@EJB
	private RepositoryLocal repository;

	@EJB
	private InDesignServerSettings settings;

	/**
	 * The stored preview of a spread: the previews (puc_preview) of the pages of the spread that are not deleted,
	 * side by side in their order, as PNG; a single page's preview as it is stored. The connection to the session's
	 * dataset is handed over and closed afterwards.
	 *
	 * @param documentID the puc_file id, file name or puc_document id of the document
	 * @param useCache whether the preview may come from (and goes into) the FileCache under fileName
	 * @param highResolution not used: the stored previews have one resolution
	 * @param withPageTemplate not used: no page template previews are stored
	 * @return the preview, or null when none is stored
	 */
	public static CacheEntry getSpreadPreview(String spreadID, String documentID, Connection conn, boolean useCache,
			boolean highResolution, String fileName, boolean withPageTemplate) throws ServerException {
		String sql = "SELECT v.id, v.preview FROM puc_page p JOIN puc_preview v ON v.puc_page_id = p.id WHERE p.deleted = 0 AND p.spread_id = ?"
				+ " AND v.preview IS NOT NULL AND p.document_id IN (SELECT document_id FROM puc_file WHERE CAST(id AS VARCHAR) = ? OR filename = ?"
				+ " UNION SELECT id FROM puc_document WHERE CAST(id AS VARCHAR) = ? OR label = ?) ORDER BY p.sort, p.id, v.id";
		try (conn; PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, CASUtils.parseInt(spreadID, -1));
			for (int i = 2; i <= 5; i++) {
				ps.setString(i, i == 3 ? new File(CASUtils.ifnull(documentID, "")).getName() : documentID);
			}
			StringBuilder stamp = new StringBuilder();
			List<byte[]> previews = new ArrayList<>();
			try (ResultSet r = ps.executeQuery()) {
				while (r.next()) {
					stamp.append(r.getString(1)).append(',');
					previews.add(r.getBytes(2));
				}
			}
			if (previews.isEmpty()) {
				return null;
			}
			CacheEntry cached = useCache ? FileCache.getInstance().get(fileName, stamp.toString()) : null;
			if (cached != null) {
				return cached;
			}
			CacheEntry entry = new CacheEntry(previews.size() == 1 ? previews.get(0) : sideBySide(previews), stamp.toString());
			if (useCache) {
				FileCache.getInstance().put(fileName, entry);
			}
			return entry;
		} catch (SQLException | IOException e) {
			throw new ServerException(-1, "PublicationsDBBean", "Preview of spread " + spreadID + " of " + documentID + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the images next to each other, top aligned, as PNG
	 */
	private static byte[] sideBySide(List<byte[]> previews) throws IOException {
		List<BufferedImage> images = new ArrayList<>();
		int width = 0;
		int height = 0;
		for (byte[] preview : previews) {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(preview));
			if (image == null) {
				throw new IOException("a stored page preview is no image");
			}
			images.add(image);
			width += image.getWidth();
			height = Math.max(height, image.getHeight());
		}
		BufferedImage spread = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = spread.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		int x = 0;
		for (BufferedImage image : images) {
			g.drawImage(image, x, 0, null);
			x += image.getWidth();
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(spread, "png", out);
		return out.toByteArray();
	}

	/**
	 * The id of the puc_file row whose file is documentID (a file name, or a path whose folder is the row's
	 * filepath). A documentID that no row names is given back as it is, so the ids of documents registered otherwise
	 * pass unchanged.
	 */
	@Override
	public String getPucFileIdByFilename_WORKAROUND(String sessionID, String documentID) throws ServerException {
		SessionInfo session = SessionInfo.requireNormalSession(sessionID, getClass().getName());
		if (documentID == null || documentID.isEmpty()) {
			return documentID;
		}
		File file = new File(documentID);
		try (Connection c = session.connect(null); PreparedStatement ps = c.prepareStatement("SELECT id, filepath FROM puc_file WHERE filename = ? ORDER BY id")) {
			ps.setString(1, file.getName());
			try (ResultSet r = ps.executeQuery()) {
				while (r.next()) {
					if (file.getParent() == null || new File(file.getParent()).equals(new File(CASUtils.ifnull(r.getString(2), "")))) {
						return r.getString(1);
					}
				}
			}
		} catch (SQLException e) {
			throw new ServerException(-1, this, "Unable to look up the puc_file of '" + documentID + "': " + e.getMessage());
		}
		return documentID;
	}

	@Override
	public String registerInPublicationsDatabase(String sessionID, String documentPath, String publicationID,
			String masterDocumentID, String isMaster, String masterPath, String masterFileName, String originalDocumentID,
			String documentName, String description, String physicalFileName, boolean overwrite) throws ServerException {
		String path = CASUtils.ifnull(documentPath, "");
		File file = new File(path);
		String fileName = CASUtils.ifnull(physicalFileName, "").isEmpty() ? file.getName() : physicalFileName;
		String filePath = CASUtils.ifnull(file.getParent(), "");
		if (fileName.isEmpty()) {
			return "-1";
		}
		String label = CASUtils.ifnull(documentName, "").isEmpty() ? path : documentName;
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			Long publication = PlanningDB.id(publicationID);
			publication = publication == null || publication == 0 ? null : publication;
			if (publication != null && !PlanningDB.exists(conn, "puc_publication", publication)) {
				return "-1";
			}
			File target = file.isAbsolute() ? file : new File(settings.getDocumentRootPath(), path);
			if (!CASUtils.ifnull(masterDocumentID, "").isEmpty() && !target.exists()) {
				// a new document of a master: the master's file is copied to the new path
				try {
					target.getParentFile().mkdirs();
					Files.copy(new File(repository.getDocumentInfo(sessionID, masterDocumentID).getFilename()).toPath(), target.toPath());
				} catch (IOException | ServerException e) {
					return "-1";
				}
			}
			Long documentID = null;
			if (!CASUtils.ifnull(originalDocumentID, "").isEmpty()) {
				documentID = PlanningDB.id(originalDocumentID);
				if (!PlanningDB.exists(conn, "puc_document", documentID)) {
					return "-1";
				}
			} else {
				try (PreparedStatement ps = conn.prepareStatement("SELECT document_id FROM puc_file WHERE filename = ? AND filepath = ?")) {
					ps.setString(1, fileName);
					ps.setString(2, filePath);
					try (ResultSet r = ps.executeQuery()) {
						if (r.next()) {
							if (!overwrite) {
								return "-1";
							}
							documentID = r.getLong(1);
						}
					}
				}
			}
			if (documentID == null) {
				documentID = PlanningDB.nextId(conn);
				try (PreparedStatement ps = conn.prepareStatement("INSERT INTO puc_document (id, label, description, publication_id, ismaster,"
						+ " masterdocument_id, sort) VALUES (?, ?, ?, ?, ?, ?, (SELECT COALESCE(MAX(sort), 0) + 1 FROM puc_document WHERE publication_id = ?))")) {
					ps.setLong(1, documentID);
					ps.setString(2, label);
					ps.setString(3, CASUtils.ifnull(description, ""));
					ps.setObject(4, publication);
					ps.setInt(5, "1".equals(isMaster) ? 1 : 0);
					ps.setString(6, CASUtils.ifnull(masterDocumentID, "").isEmpty() ? null : masterDocumentID);
					ps.setObject(7, publication);
					ps.executeUpdate();
				}
			} else {
				try (PreparedStatement ps = conn.prepareStatement("UPDATE puc_document SET label = ?, description = COALESCE(?, description),"
						+ " publication_id = COALESCE(?, publication_id) WHERE id = ?")) {
					ps.setString(1, label);
					ps.setString(2, CASUtils.ifnull(description, "").isEmpty() ? null : description);
					ps.setObject(3, publication);
					ps.setLong(4, documentID);
					ps.executeUpdate();
				}
			}
			try (PreparedStatement del = conn.prepareStatement("DELETE FROM puc_file WHERE document_id = ?");
					PreparedStatement ps = conn.prepareStatement("INSERT INTO puc_file (id, document_id, label, description, filename, filepath,"
							+ " masterfilename, masterfilepath, filetype) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				del.setLong(1, documentID);
				del.executeUpdate();
				ps.setLong(1, PlanningDB.nextId(conn));
				ps.setLong(2, documentID);
				ps.setString(3, label);
				ps.setString(4, CASUtils.ifnull(description, ""));
				ps.setString(5, fileName);
				ps.setString(6, filePath);
				ps.setString(7, CASUtils.ifnull(masterFileName, ""));
				ps.setString(8, CASUtils.ifnull(masterPath, ""));
				ps.setString(9, fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
				ps.executeUpdate();
			}
			ListCache.clearCache();
			return String.valueOf(documentID);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "registerInPublicationsDatabase(" + documentPath + "): " + e.getMessage(), e);
		}
	}

	/**
	 * The stored preview of a spread (see {@link #getSpreadPreview}) for the file download: as JPEG, cached under
	 * fileName. withDlPlanning is not used: no planning overlays are stored.
	 *
	 * @return the preview, or an entry without content when none is stored (the caller then asks the renderer)
	 */
	@Override
	public CacheEntry getSpreadPreview4FileDownload(String sessionID, String spreadID, String documentID,
			boolean highResolution, String fileName, boolean withPageTemplate, boolean withDlPlanning) throws ServerException {
		Connection conn = SessionInfo.requireNormalSession(sessionID, getClass().getName()).connect(null);
		CacheEntry entry = getSpreadPreview(spreadID, documentID, conn, true, highResolution, fileName, withPageTemplate);
		if (entry == null) {
			return new CacheEntry(null, "");
		}
		byte[] content = entry.getContent();
		if (content.length > 1 && (content[0] & 0xFF) == 0xFF && (content[1] & 0xFF) == 0xD8) {
			return entry;
		}
		try {
			CacheEntry jpeg = new CacheEntry(ScaleJPG.scale(content, 0, 0, "JPG"), entry.getLastUpdated());
			FileCache.getInstance().put(fileName, jpeg);
			return jpeg;
		} catch (IOException e) {
			throw new ServerException(-1, this, "Preview of spread " + spreadID + " of " + documentID + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The folder of a publication's documents below the document root: "/&lt;dataset label&gt;/&lt;id of the top
	 * publication&gt;/.../&lt;publicationID&gt;", or "/&lt;dataset label&gt;" without a publication (null, "", "0", "-1").
	 *
	 * @throws ServerException when the publication does not exist
	 */
	@Override
	public String getPublicationPath(String sessionID, String publicationID) throws ServerException {
		SessionInfo session = SessionInfo.requireNormalSession(sessionID, getClass().getName());
		String id = CASUtils.ifnull(publicationID, "").trim();
		StringBuilder path = new StringBuilder();
		if (!id.isEmpty() && !id.equals("0") && !id.equals("-1")) {
			try (Connection conn = session.connect(null); PreparedStatement ps = conn.prepareStatement("SELECT publication_id FROM puc_publication WHERE CAST(id AS VARCHAR) = ?")) {
				// walk up to the top publication
				while (id != null && !id.equals("0")) {
					ps.setString(1, id);
					try (ResultSet r = ps.executeQuery()) {
						if (!r.next()) {
							throw new ServerException(-1, this, "Publication '" + id + "' not found.");
						}
						path.insert(0, "/" + id);
						id = r.getString(1);
					}
				}
			} catch (SQLException e) {
				throw new ServerException(-1, this, "getPublicationPath(" + publicationID + "): " + e.getMessage(), e);
			}
		}
		return "/" + session.getDataSetLabel() + path;
	}
}
