package com.velmedex.server.ejb.publicationWorkflow;

import com.velmedex.server.ejb.publication.PlanningDB;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.Stateless;

/**
 * Implements {@link PublicationWorkflowLocal}: the workflow states of an entity (wfm_status) and the state of each
 * publication, document or page (wfm_status_of_object, one row per object).
 */
@Stateless
public class PublicationWorkflowBean implements PublicationWorkflowLocal {

	/** the entities whose objects can have a state */
	private static final List<String> ENTITIES = Arrays.asList("puc_publication", "puc_document", "puc_page");

	/**
	 * @param keyname the type of the states ("document", "masterdocument" ...), "" for all types
	 * @return the states of the entity in their order
	 */
	@Override
	public StatusObjectList[] getStatusListOfObject(String sessionID, String keynameOfEntity, String keyname)
			throws ServerException {
		try (Connection conn = PlanningDB.open(sessionID, this);
				PreparedStatement ps = conn.prepareStatement("SELECT id, keyname_of_entity, type, label, sort FROM wfm_status"
						+ " WHERE keyname_of_entity = ? AND (? = '' OR type = ?) ORDER BY type, sort, id")) {
			ps.setString(1, keynameOfEntity);
			ps.setString(2, keyname);
			ps.setString(3, keyname);
			List<StatusObjectList> list = new ArrayList<>();
			try (ResultSet r = ps.executeQuery()) {
				while (r.next()) {
					list.add(new StatusObjectList(r.getString(1), r.getString(2), r.getString(3), r.getString(4), r.getString(5), null, null, null));
				}
			}
			return list.toArray(new StatusObjectList[0]);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getStatusListOfObject: " + e.getMessage(), e);
		}
	}

	/**
	 * Puts the object (a row of the entity's table) into the state; the state must belong to the entity.
	 *
	 * @return the id of the object's wfm_status_of_object row
	 */
	@Override
	public String setStatusOfObject(String sessionID, String keynameOfEntity, String statusID, String objectID,
			String publicationID) throws ServerException {
		if (!ENTITIES.contains(keynameOfEntity)) {
			throw new ServerException(-1, this, "Unknown entity '" + keynameOfEntity + "'.");
		}
		try (Connection conn = PlanningDB.open(sessionID, this)) {
			Long status = PlanningDB.id(statusID);
			Long object = PlanningDB.id(objectID);
			try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM wfm_status WHERE id = ? AND keyname_of_entity = ?")) {
				ps.setObject(1, status);
				ps.setString(2, keynameOfEntity);
				try (ResultSet r = ps.executeQuery()) {
					if (status == null || !r.next()) {
						throw new ServerException(-1, this, "Status '" + statusID + "' of " + keynameOfEntity + " not found.");
					}
				}
			}
			if (!PlanningDB.exists(conn, keynameOfEntity, object)) {
				throw new ServerException(-1, this, "Object '" + objectID + "' of " + keynameOfEntity + " not found.");
			}
			Long id = statusOfObject(conn, keynameOfEntity, object);
			String sql = id == null ? "INSERT INTO wfm_status_of_object (wfm_status_id, publication_id, object_id, table_name, id) VALUES (?, ?, ?, ?, ?)"
					: "UPDATE wfm_status_of_object SET wfm_status_id = ?, publication_id = ? WHERE object_id = ? AND table_name = ? AND id = ?";
			id = id == null ? PlanningDB.nextId(conn) : id;
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				ps.setLong(1, status);
				ps.setObject(2, PlanningDB.id(publicationID));
				ps.setLong(3, object);
				ps.setString(4, keynameOfEntity);
				ps.setLong(5, id);
				ps.executeUpdate();
			}
			return String.valueOf(id);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "setStatusOfObject: " + e.getMessage(), e);
		}
	}

	/**
	 * @param keyname the type of the state ("" for any)
	 * @return the state of the object, or a row without state (id "") when it has none of that type
	 */
	@Override
	public StatusObjectList getStatusOfObject(String sessionID, String keynameOfEntity, String keyname, String objectID,
			String publicationID) throws ServerException {
		try (Connection conn = PlanningDB.open(sessionID, this);
				PreparedStatement ps = conn.prepareStatement("SELECT s.id, s.type, s.label, s.sort, o.id, o.publication_id"
						+ " FROM wfm_status_of_object o JOIN wfm_status s ON s.id = o.wfm_status_id"
						+ " WHERE o.table_name = ? AND o.object_id = ? AND (? = '' OR s.type = ?)")) {
			ps.setString(1, keynameOfEntity);
			ps.setObject(2, PlanningDB.id(objectID));
			ps.setString(3, keyname);
			ps.setString(4, keyname);
			try (ResultSet r = ps.executeQuery()) {
				if (r.next()) {
					return new StatusObjectList(r.getString(1), keynameOfEntity, r.getString(2), r.getString(3), r.getString(4), objectID,
							r.getString(5), r.getString(6) == null ? "" : r.getString(6));
				}
			}
			return new StatusObjectList("", keynameOfEntity, keyname, "", "", objectID, "", publicationID);
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getStatusOfObject: " + e.getMessage(), e);
		}
	}

	private static Long statusOfObject(Connection conn, String table, long objectID) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM wfm_status_of_object WHERE table_name = ? AND object_id = ?")) {
			ps.setString(1, table);
			ps.setLong(2, objectID);
			try (ResultSet r = ps.executeQuery()) {
				return r.next() ? r.getLong(1) : null;
			}
		}
	}
}
