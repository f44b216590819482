package com.velmedex.server.ejb.cometData;

import com.velmedex.server.ejb.publication.PlanningDB;
import com.velmedex.server.entities.cometStandard.PucDocument;
import com.velmedex.server.entities.cometStandard.PucFile;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;

/**
 * Bean of {@link CometDataLocal}: the standard tables of a dataset. An empty filter value ("") matches every row.
 */
@Stateless
public class CometDataBean implements CometDataLocal {

	/** the columns of puc_document that updatePucDocument may set */
	private static final List<String> DOCUMENT_FIELDS = Arrays.asList("label", "label2", "handlingkey", "sort", "description",
			"publication_id", "active", "deleted", "ismaster", "masterdocument_id");

	/**
	 * @return the puc_file rows with that id, file name and document id, each with its document
	 */
	@Override
	public PucFile[] getPucFiles(String sessionID, String id, String filename, String documentID) throws ServerException {
		try (Connection conn = PlanningDB.open(sessionID, this);
				PreparedStatement ps = conn.prepareStatement("SELECT f.id, f.label, f.description, f.filename, f.filepath, f.masterfilename,"
						+ " f.masterfilepath, f.filetype, f.foreignsystemkey, f.document_id, d.label, d.label2 FROM puc_file f"
						+ " LEFT JOIN puc_document d ON d.id = f.document_id WHERE (? = '' OR CAST(f.id AS VARCHAR) = ?)"
						+ " AND (? = '' OR f.filename = ?) AND (? = '' OR CAST(f.document_id AS VARCHAR) = ?) ORDER BY f.id")) {
			filter(ps, 1, id, filename, documentID);
			List<PucFile> files = new ArrayList<>();
			try (ResultSet r = ps.executeQuery()) {
				while (r.next()) {
					files.add(new PucFile(r.getString(1), r.getString(2), r.getString(3), r.getString(4), CASUtils.ifnull(r.getString(5), ""),
							r.getString(6), r.getString(7), r.getString(8), r.getString(9), new PucDocument(r.getString(10), r.getString(11),
									CASUtils.ifnull(r.getString(12), ""))));
				}
			}
			return files.toArray(new PucFile[0]);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getPucFiles: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the puc_document rows with that id, label and publication id
	 */
	@Override
	public PucDocument[] getPucDocuments(String sessionID, String documentID, String label, String publicationID)
			throws ServerException {
		try (Connection conn = PlanningDB.open(sessionID, this);
				PreparedStatement ps = conn.prepareStatement("SELECT id, label, label2 FROM puc_document WHERE (? = '' OR CAST(id AS VARCHAR) = ?)"
						+ " AND (? = '' OR label = ?) AND (? = '' OR CAST(publication_id AS VARCHAR) = ?) ORDER BY id")) {
			filter(ps, 1, documentID, label, publicationID);
			List<PucDocument> docs = new ArrayList<>();
			try (ResultSet r = ps.executeQuery()) {
				while (r.next()) {
					docs.add(new PucDocument(r.getString(1), r.getString(2), CASUtils.ifnull(r.getString(3), "")));
				}
			}
			return docs.toArray(new PucDocument[0]);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getPucDocuments: " + e.getMessage(), e);
		}
	}

	/** Sets each value twice from the given index on: once for the "is empty" test, once for the comparison. */
	private static void filter(PreparedStatement ps, int index, String... values) throws SQLException {
		for (String value : values) {
			ps.setString(index++, CASUtils.ifnull(value, ""));
			ps.setString(index++, CASUtils.ifnull(value, ""));
		}
	}

	/**
	 * Updates the puc_file row with that id, or inserts a new row (a new id when id is empty or no row has it).
	 */
	@Override
	public void insertUpdatePucFile(String sessionID, String id, String label, String description, String filename,
			String filepath, String masterfilename, String masterfilepath, String filetype, String foreignsystemkey,
			String documentID, Connection connection) throws ServerException {
		try (Connection own = CometDB.openUnless(connection, sessionID, this)) {
			Connection conn = own != null ? own : connection;
			Long fileID = number(id, "id");
			boolean exists = false;
			if (fileID != null) {
				try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM puc_file WHERE id = ?")) {
					ps.setLong(1, fileID);
					try (ResultSet r = ps.executeQuery()) {
						exists = r.next();
					}
				}
			} else {
				try (PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR puc_seq"); ResultSet r = ps.executeQuery()) {
					r.next();
					fileID = r.getLong(1);
				}
			}
			try (PreparedStatement ps = conn.prepareStatement(exists
					? "UPDATE puc_file SET label = ?, description = ?, filename = ?, filepath = ?, masterfilename = ?, masterfilepath = ?,"
							+ " filetype = ?, foreignsystemkey = ?, document_id = ? WHERE id = ?"
					: "INSERT INTO puc_file (label, description, filename, filepath, masterfilename, masterfilepath, filetype,"
							+ " foreignsystemkey, document_id, id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				String[] values = { label, description, filename, filepath, masterfilename, masterfilepath, filetype, foreignsystemkey };
				for (int i = 0; i < values.length; i++) {
					ps.setString(i + 1, values[i]);
				}
				ps.setObject(9, number(documentID, "documentID"));
				ps.setLong(10, fileID);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new ServerException(-1, this, "insertUpdatePucFile: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets one column of a puc_document row.
	 * @throws ServerException for a column that is not one of puc_document's or a document that does not exist
	 */
	@Override
	public void updatePucDocument(String sessionID, String documentID, String fieldName, String value, Connection connection)
			throws ServerException {
		String field = CASUtils.ifnull(fieldName, "").toLowerCase();
		if (!DOCUMENT_FIELDS.contains(field)) {
			throw new ServerException(-1, this, "puc_document has no field '" + fieldName + "'.");
		}
		try (Connection own = CometDB.openUnless(connection, sessionID, this);
				PreparedStatement ps = (own != null ? own : connection).prepareStatement("UPDATE puc_document SET " + field + " = ? WHERE id = ?")) {
			ps.setString(1, value);
			ps.setObject(2, number(documentID, "documentID"));
			if (ps.executeUpdate() == 0) {
				throw new ServerException(-1, this, "Document '" + documentID + "' not found.");
			}
		} catch (SQLException e) {
			throw new ServerException(-1, this, "updatePucDocument: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the id, or null for null or ""
	 * @throws ServerException when the value is no number
	 */
	private Long number(String value, String name) throws ServerException {
		String v = CASUtils.ifnull(value, "").trim();
		try {
			return v.isEmpty() ? null : Long.valueOf(v);
		} catch (NumberFormatException e) {
			throw new ServerException(-1, this, "Invalid " + name + " '" + value + "'.");
		}
	}
}
