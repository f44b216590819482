package com.velmedex.cas.server.importmodule;

import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.filters.FilterBean;
import com.velmedex.cas.server.standarddb.StandardDBBean;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.entities.stagingarea.StagingRow;
import com.velmedex.server.exception.ServerException;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.Stateless;

/**
 * Part import bean (implements partImportLocal): the tree lists of an import's data and the keynames a profile's
 * imports brought.
 */
@Stateless
public class partImportBean implements partImportLocal {

	/**
	 * The rows of the panel statement for the node (id1, id2, id3, stringID) and the import ("" for every row), run
	 * on the dataset dbName ("" for the session's), that pass the saved filter filterID ("" for none).
	 */
	@Override
	public Result getListForTree(String sessionID, String panelstatmentID, String id1, String id2, String id3, String stringID, String filterID, String dbName, String importID)
			throws ServerException {
		SessionInfo session = StagingDB.session(sessionID, this);
		List<StagingRow> rows = StagingDB.run(session, dbName, this, conn -> StandardDBBean.execPanelStatement(conn, panelstatmentID, id1, id2, id3, stringID,
				importID.isEmpty() ? "" : ImportEngine.tag(session, importID)));
		return StagingDB.result(StagingDB.run(session, "", this, conn -> FilterBean.apply(conn, filterID, "", rows)));
	}

	/**
	 * The distinct keynames of the containers, infoobjects or attributes (nodeType container, infoobject, attribute
	 * or all) that the imports of the profile's import sets wrote into the session's dataset.
	 */
	@Override
	public String[] getKeynames(String sessionID, String profileID, String nodeType) throws ServerException {
		if (!nodeType.matches("all|container|infoobject|attribute")) {
			throw new ServerException(-42, this, "Unknown node type '" + nodeType + "': all, container, infoobject or attribute.");
		}
		Set<String> keynames = new TreeSet<>();
		SessionInfo session = StagingDB.session(sessionID, this);
		StagingDB.run(session, "", this, conn -> {
			for (String table : ImportBean.IMPORTED_TABLES) {
				if (nodeType.equals("all") || table.equals(nodeType + "s")) {
					keynames.addAll(StagingDB.query(conn, rs -> rs.getString(1), "SELECT DISTINCT keyname FROM " + table
							+ " WHERE import_id IN (SELECT CONCAT(?, id) FROM imp_importset WHERE CAST(profile_id AS VARCHAR) = ?)", ImportEngine.tag(session, ""), profileID));
				}
			}
			return null;
		});
		return keynames.toArray(new String[0]);
	}
}
