package com.velmedex.server.ejb.publication;

import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.Stateless;

/**
 * Implements {@link PublicationLocal}: the scope of a session and the documents that show a record
 * (table puc_document_record).
 */
@Stateless
public class PublicationBean implements PublicationLocal {

	/**
	 * @return the login, the dataset, its label and the user properties of the session
	 */
	@Override
	public ScopeResult[] getScope(String sessionID) throws ServerException {
		SessionInfo session = SessionInfo.requireNormalSession(sessionID, getClass().getName());
		List<ScopeResult> scope = new ArrayList<>();
		scope.add(new ScopeResult("login", session.getLogin()));
		scope.add(new ScopeResult("dataset", session.getDataSetName()));
		scope.add(new ScopeResult("datasetLabel", session.getDataSetLabel()));
		for (Map.Entry<String, String> property : new TreeMap<>(session.getUserProperties()).entrySet()) {
			scope.add(new ScopeResult(property.getKey(), property.getValue()));
		}
		return scope.toArray(new ScopeResult[0]);
	}

	/**
	 * @param onlyActive "1" keeps only active documents
	 * @param conn a connection to the session's dataset, handed over: it is closed afterwards
	 * @return the documents (not deleted) that show the record id1/id2/id3/stringID; an empty id2, id3 or stringID
	 *         matches any value
	 */
	@Override
	public ListResult[] getDocumentToPreview(String sessionID, String panelStatementId, String id1, String id2, String id3,
			String stringID, String onlyActive, Connection conn) throws ServerException {
		if (conn == null) {
			throw new ServerException(-20, this, "No connection to the dataset of session " + sessionID + ".");
		}
		String sql = "SELECT DISTINCT d.id, d.publication_id, d.label, d.sort, d.active, d.deleted FROM puc_document d"
				+ " JOIN puc_document_record r ON r.document_id = d.id WHERE d.deleted = 0 AND (d.active = 1 OR ? <> '1')"
				+ " AND r.id1 = ? AND (? = '' OR r.id2 = ?) AND (? = '' OR r.id3 = ?) AND (? = '' OR r.stringid = ?) ORDER BY d.sort, d.id";
		try (conn; PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, onlyActive);
			ps.setString(2, id1);
			ps.setString(3, id2);
			ps.setString(4, id2);
			ps.setString(5, id3);
			ps.setString(6, id3);
			ps.setString(7, stringID);
			ps.setString(8, stringID);
			List<ListResult> list = new ArrayList<>();
			try (ResultSet r = ps.executeQuery()) {
				while (r.next()) {
					list.add(new ListResult("document", r.getString(1), r.getString(2) == null ? "" : r.getString(2), r.getString(3),
							r.getString(4), r.getString(5), r.getString(6), null, null));
				}
			}
			return list.toArray(new ListResult[0]);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getDocumentToPreview: " + e.getMessage(), e);
		}
	}
}
