package com.velmedex.server.ejb.pagetemplates;

import com.velmedex.server.ejb.publication.PlanningDB;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.Stateless;

/**
 * Bean of {@link PageTemplatesLocal}: reads the pagetemplates table of the session's dataset.
 */
@Stateless
public class PageTemplatesBean implements PageTemplatesLocal {

	/**
	 * @return the stored preview of the page template (a row of pagetemplates), or null when it has none
	 */
	@Override
	public byte[] getPageTemplatePreview(String sessionID, int id) throws ServerException {
		try (Connection conn = PlanningDB.open(sessionID, this);
				PreparedStatement ps = conn.prepareStatement("SELECT preview FROM pagetemplates WHERE id = ?")) {
			ps.setInt(1, id);
			try (ResultSet r = ps.executeQuery()) {
				return r.next() ? r.getBytes(1) : null;
			}
		} catch (SQLException e) {
			throw new ServerException(-1, this, "getPageTemplatePreview: " + e.getMessage(), e);
		}
	}
}
