package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.ejb.cometData.CometDB;
import com.velmedex.server.entities.cometStandard.report.workflow.WfmStatus;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.Stateless;

/**
 * Bean of {@link WfmStatusLocal}: reads wfm_status.
 */
@Stateless
public class WfmStatusBean implements WfmStatusLocal {

	/**
	 * @return the status of that type with the lowest sort value, or null when the type has none
	 */
	@Override
	public WfmStatus getFirstStatusByType(String sessionID, String objectType, Connection connection)
			throws ServerException {
		try (Connection own = CometDB.openUnless(connection, sessionID, this);
				PreparedStatement ps = (own != null ? own : connection).prepareStatement("SELECT id FROM wfm_status WHERE type = ? ORDER BY sort, id LIMIT 1")) {
			ps.setString(1, objectType);
			try (ResultSet r = ps.executeQuery()) {
				return r.next() ? new WfmStatus(r.getString(1)) : null;
			}
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getFirstStatusByType: " + e.getMessage(), e);
		}
	}
}
