package com.velmedex.cas.server.importmodule;

import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.entities.stagingarea.StagingRow;
import com.velmedex.server.entities.stagingarea.result.CometAttributeComparisonResult;
import com.velmedex.server.entities.stagingarea.result.CometContainerComparisonResult;
import com.velmedex.server.entities.stagingarea.result.CometInfoobjectComparisonResult;
import com.velmedex.server.exception.ServerException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.Stateless;

/**
 * Comparison bean (implements ComparisonLocal): compares the containers, infoobjects and attributes an import
 * (importId, an import set of the session's dataset) wrote into the session's dataset with those of a target dataset (dataSourceName, "" for the
 * session's own) that other imports or none wrote. A child of an imported node is matched by keyname with
 * the children of the target's nodes that have the imported node's keyname. persistenceUnitName names no
 * unit here: the datasets are plain JDBC.
 */
@Stateless
public class ComparisonBean implements ComparisonLocal {

	/**
	 * How a kind of child hangs below its parent: its table, the link column with its condition, the parent's table.
	 */
	private enum Link {
		CONTAINERS_OF_CONTAINER("containers", "parent_id", "", "containers"),
		INFOOBJECTS_OF_CONTAINER("infoobjects", "container_id", " AND parent_id IS NULL", "containers"),
		INFOOBJECTS_OF_INFOOBJECT("infoobjects", "parent_id", "", "infoobjects"),
		ATTRIBUTES_OF_CONTAINER("attributes", "container_id", " AND infoobject_id IS NULL AND parent_id IS NULL", "containers"),
		ATTRIBUTES_OF_INFOOBJECT("attributes", "infoobject_id", " AND parent_id IS NULL", "infoobjects"),
		ATTRIBUTES_OF_ATTRIBUTE("attributes", "parent_id", "", "attributes");

		final String table;
		final String column;
		final String condition;
		final String parent;

		Link(String table, String column, String condition, String parent) {
			this.table = table;
			this.column = column;
			this.condition = condition;
			this.parent = parent;
		}
	}

	@Override
	public String[] getInfoobjectKeynamesOfContainerKeyname(String sessionID, String containerKeyname, String importId, String dataSourceName, String persistenceUnitName)
			throws ServerException {
		return keynames(sessionID, Link.INFOOBJECTS_OF_CONTAINER, idOf(sessionID, "", containerKeyname, importId), importId, dataSourceName);
	}

	@Override
	public CometInfoobjectComparisonResult[] getInfoobjectsOfInfoobject(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName)
			throws ServerException {
		return compare(sessionID, Link.INFOOBJECTS_OF_INFOOBJECT, id, importId, dataSourceName, CometInfoobjectComparisonResult::new, null).toArray(new CometInfoobjectComparisonResult[0]);
	}

	/**
	 * The infoobjects of container id, or (id "") of the import's first container named containerKeyname; only those
	 * named infoobjectKeyname unless that is "".
	 */
	@Override
	public CometInfoobjectComparisonResult[] getInfoobjectsOfContainer(String sessionID, String id, String infoobjectKeyname, String containerKeyname, String importId,
			String dataSourceName, String persistenceUnitName) throws ServerException {
		String container = id.isEmpty() ? idOf(sessionID, "", containerKeyname, importId) : id;
		List<CometInfoobjectComparisonResult> rows = compare(sessionID, Link.INFOOBJECTS_OF_CONTAINER, container, importId, dataSourceName, CometInfoobjectComparisonResult::new, null);
		rows.removeIf(row -> !infoobjectKeyname.isEmpty() && !infoobjectKeyname.equals(row.get("keyname")));
		return rows.toArray(new CometInfoobjectComparisonResult[0]);
	}

	@Override
	public CometContainerComparisonResult[] getContainersOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName)
			throws ServerException {
		return compare(sessionID, Link.CONTAINERS_OF_CONTAINER, id, importId, dataSourceName, CometContainerComparisonResult::new, null).toArray(new CometContainerComparisonResult[0]);
	}

	@Override
	public CometAttributeComparisonResult[] getAttributesOfInfoobject(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName)
			throws ServerException {
		return attributes(sessionID, Link.ATTRIBUTES_OF_INFOOBJECT, id, importId, dataSourceName);
	}

	@Override
	public CometAttributeComparisonResult[] getAttributesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName)
			throws ServerException {
		return attributes(sessionID, Link.ATTRIBUTES_OF_CONTAINER, id, importId, dataSourceName);
	}

	@Override
	public CometAttributeComparisonResult[] getAttributesOfAttribute(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName)
			throws ServerException {
		return attributes(sessionID, Link.ATTRIBUTES_OF_ATTRIBUTE, id, importId, dataSourceName);
	}

	@Override
	public String[] getContainerKeynamesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		return keynames(sessionID, Link.CONTAINERS_OF_CONTAINER, id, importId, dataSourceName);
	}

	@Override
	public String[] getInfoobjectKeynamesOfInfoobject(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		return keynames(sessionID, Link.INFOOBJECTS_OF_INFOOBJECT, id, importId, dataSourceName);
	}

	@Override
	public String[] getInfoobjectKeynamesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		return keynames(sessionID, Link.INFOOBJECTS_OF_CONTAINER, id, importId, dataSourceName);
	}

	@Override
	public String[] getAttributesKeynamesOfAttribute(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		return keynames(sessionID, Link.ATTRIBUTES_OF_ATTRIBUTE, id, importId, dataSourceName);
	}

	/**
	 * The attribute keynames of infoobject infoobjectID, or (infoobjectID "") of the import's first infoobject named
	 * infoobjectKeyname in a container named containerKeyname ("" for any).
	 */
	@Override
	public String[] getAttributeKeynamesOfInfoobject(String sessionID, String infoobjectID, String infoobjectKeyname, String containerKeyname, String importId, String dataSourceName,
			String persistenceUnitName) throws ServerException {
		String infoobject = infoobjectID.isEmpty() ? idOf(sessionID, infoobjectKeyname, containerKeyname, importId) : infoobjectID;
		return keynames(sessionID, Link.ATTRIBUTES_OF_INFOOBJECT, infoobject, importId, dataSourceName);
	}

	@Override
	public String[] getAttributeKeynamesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		return keynames(sessionID, Link.ATTRIBUTES_OF_CONTAINER, id, importId, dataSourceName);
	}

	private CometAttributeComparisonResult[] attributes(String sessionID, Link link, String id, String importId, String dataSourceName) throws ServerException {
		return compare(sessionID, link, id, importId, dataSourceName, CometAttributeComparisonResult::new, null).toArray(new CometAttributeComparisonResult[0]);
	}

	/**
	 * The keynames of the children of both the import's node and the target's matching nodes, sorted.
	 */
	private String[] keynames(String sessionID, Link link, String id, String importId, String dataSourceName) throws ServerException {
		Set<String> keynames = new TreeSet<>();
		compare(sessionID, link, id, importId, dataSourceName, StagingRow::new, keynames);
		return keynames.toArray(new String[0]);
	}

	/**
	 * The import's children of node id (the nodes without parent for "" and "0"), each with target_id, (for attributes) target_value and status: new when the
	 * target has no child of that keyname, changed when its value differs, else equal.
	 * @param keynames takes the keynames of both sides, may be null
	 */
	private <T extends StagingRow> List<T> compare(String sessionID, Link link, String id, String importId, String dataSourceName, StagingDB.RowMapper<T> mapper, Set<String> keynames)
			throws ServerException {
		SessionInfo session = StagingDB.session(sessionID, this);
		boolean root = id.isEmpty() || id.equals("0");
		String tag = ImportEngine.tag(session, importId);
		String[] parentKeyname = new String[1];
		List<T> rows = StagingDB.run(session, "", this, conn -> {
			parentKeyname[0] = StagingDB.first(conn, "SELECT keyname FROM " + link.parent + " WHERE CAST(id AS VARCHAR) = ?", id);
			return StagingDB.query(conn, mapper, "SELECT * FROM " + link.table + " WHERE (CAST(" + link.column + " AS VARCHAR) = ? OR (? AND " + link.column + " IS NULL))" + link.condition
					+ " AND import_id = ? ORDER BY keyname, id", id, root, tag);
		});
		Map<String, StagingRow> targets = new HashMap<>();
		for (StagingRow target : StagingDB.run(session, dataSourceName, this, conn -> StagingDB.query(conn, StagingRow::new, "SELECT * FROM " + link.table + " WHERE (" + link.column
				+ " IN (SELECT id FROM " + link.parent + " WHERE keyname = ? AND import_id <> ?) OR (? AND " + link.column + " IS NULL))" + link.condition + " AND import_id <> ? ORDER BY id",
				parentKeyname[0], tag, root, tag))) {
			targets.putIfAbsent(target.get("keyname"), target);
		}
		for (T row : rows) {
			StagingRow target = targets.getOrDefault(row.get("keyname"), new StagingRow());
			row.set("target_id", target.get("id"));
			if (row.getColumns().containsKey("value")) {
				row.set("target_value", target.get("value"));
			}
			row.set("status", target.get("id").isEmpty() ? "new" : target.get("value").equals(row.get("value")) ? "equal" : "changed");
			if (keynames != null) {
				keynames.add(row.get("keyname"));
			}
		}
		if (keynames != null) {
			keynames.addAll(targets.keySet());
		}
		return rows;
	}

	/**
	 * @return the id of the import's first container named containerKeyname (keyname ""), or of its first infoobject
	 *         named keyname in a container named containerKeyname ("" for any); "" when there is none
	 */
	private String idOf(String sessionID, String keyname, String containerKeyname, String importId) throws ServerException {
		SessionInfo session = StagingDB.session(sessionID, this);
		String tag = ImportEngine.tag(session, importId);
		String id = StagingDB.run(session, "", this, conn -> keyname.isEmpty()
				? StagingDB.first(conn, "SELECT id FROM containers WHERE keyname = ? AND import_id = ? ORDER BY id LIMIT 1", containerKeyname, tag)
				: StagingDB.first(conn, "SELECT i.id FROM infoobjects i LEFT JOIN containers c ON c.id = i.container_id WHERE i.keyname = ? AND i.import_id = ?"
						+ " AND (? = '' OR c.keyname = ?) ORDER BY i.id LIMIT 1", keyname, tag, containerKeyname, containerKeyname));
		return id == null ? "" : id;
	}
}
