/*
 * Keeps the controls of filter windows and their named properties in the session's staging
 * dataset. Each method runs its SQL inside StagingDB.run for the session. setFilterControl saves a
 * row and reads it back by key. setControlProp first checks that the control exists, then deletes
 * or merges one property row. The two readers return controls ordered by sort and id, or
 * properties ordered by name.
 */
package com.velmedex.cas.server.filtercontrols;

import com.velmedex.cas.server.importmodule.StagingDB;
import com.velmedex.server.entities.stagingarea.result.FilterControlsPosResult;
import com.velmedex.server.entities.stagingarea.result.FilterControlsResult;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import javax.ejb.Stateless;

/**
 * Filter control bean (implements FilterControlLocal): the controls of a filter window and their properties.
 */
@Stateless
public class FilterControlBean implements FilterControlLocal {

	/**
	 * Inserts (id "-1") or changes a control.
	 */
	@Override
	public FilterControlsResult setFilterControl(String sessionID, String id, String controlType, String description, String searchFilterFlag, String sort, String windowID,
			String userName) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> {
			// Reading the row back by the key that save returns gives the values as stored, also
			// for a new row whose id the caller did not know.
			int key = StagingDB.save(conn, "filter_controls", id, new String[] { "control_type", "description", "search_filter_flag", "sort", "window_id", "user_name" }, controlType,
					description, searchFilterFlag, StagingDB.ref(sort, "sort"), windowID, userName);
			return StagingDB.query(conn, FilterControlsResult::new, "SELECT * FROM filter_controls WHERE id = ?", key).get(0);
		});
	}

	/**
	 * Sets a property of an existing control; a missing value removes the property.
	 */
	@Override
	public void setControlProp(String sessionID, String controlID, String propertyName, String propertyValue) throws ServerException {
		// Checked before any connection is opened; a null name counts as empty.
		if (CASUtils.ifnull(propertyName, "").isEmpty()) {
			throw new ServerException(-41, this, "setControlProp needs a propertyName.");
		}
		StagingDB.run(sessionID, this, conn -> {
			// Comparing the id as text lets any controlID string be looked up; when nothing
			// matches, the noSuch error is thrown.
			if (StagingDB.first(conn, "SELECT id FROM filter_controls WHERE CAST(id AS VARCHAR) = ?", controlID) == null) {
				throw StagingDB.noSuch("filter_controls", controlID);
			}
			Integer control = StagingDB.ref(controlID, "controlID");
			// Only null deletes; an empty string is stored as the value.
			if (propertyValue == null) {
				return StagingDB.update(conn, "DELETE FROM filter_control_props WHERE control_id = ? AND property_name = ?", control, propertyName);
			}
			return StagingDB.update(conn, "MERGE INTO filter_control_props(control_id, property_name, property_value) KEY(control_id, property_name) VALUES (?, ?, ?)", control,
					propertyName, propertyValue);
		});
	}

	@Override
	public FilterControlsPosResult[] getcontrolProp(String sessionID, String id) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> StagingDB.query(conn, FilterControlsPosResult::new, "SELECT * FROM filter_control_props WHERE CAST(control_id AS VARCHAR) = ?"
				+ " ORDER BY property_name", id)).toArray(new FilterControlsPosResult[0]);
	}

	/**
	 * The controls of a window in their order: of every user for userName "", else the user's and the shared ones.
	 */
	@Override
	public FilterControlsResult[] getFilterControls(String sessionID, String windowID, String userName) throws ServerException {
		// userName "" returns every user's controls; otherwise rows whose user_name is null or ""
		// count as shared and come back with the user's own.
		return StagingDB.run(sessionID, this, conn -> StagingDB.query(conn, FilterControlsResult::new, "SELECT * FROM filter_controls WHERE window_id = ?"
				+ " AND (? = '' OR COALESCE(user_name, '') IN ('', ?)) ORDER BY sort, id", windowID, userName, userName)).toArray(new FilterControlsResult[0]);
	}
}
