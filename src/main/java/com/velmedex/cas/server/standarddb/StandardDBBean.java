package com.velmedex.cas.server.standarddb;

import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.importmodule.StagingDB;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.entities.stagingarea.StagingRow;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;

/**
 * Standard database bean (implements StandardDBLocal): selections, find statements, templates, page
 * templates, grids, placeholders and the comparison of two structures (panel statement results). Keeps the
 * template, page template and grid lists in a cache that clearCache empties.
 */
@Singleton
@Lock(LockType.READ)
public class StandardDBBean implements StandardDBLocal {

	/** Results cached by key; shared by all callers and emptied by clearCache. */
	private static final Map<String, Result> CACHE = new ConcurrentHashMap<>();

	/** A named parameter of a panel statement. */
	private static final Pattern PARAMETER = Pattern.compile(":(\\w+)");

	/**
	 * Empties the cache of the standard database.
	 */
	public static void clearCache() {
		CACHE.clear();
	}

	/**
	 * Adds an item (record id1, id2, id3, stringID) to a selection, or changes its sort and template when it is in
	 * the selection already; the Result holds the item's row.
	 */
	@Override
	public Result insertSelectedItem(String sessionID, String selectionID, String id1, String id2, String id3, String stringID, String sort, String templateID) {
		try {
			return StagingDB.run(sessionID, this, conn -> {
				Integer[] ids = { StagingDB.ref(id1, "id1"), StagingDB.ref(id2, "id2"), StagingDB.ref(id3, "id3") };
				String id = StagingDB.first(conn, "SELECT id FROM selections WHERE selection_id = ? AND id1 = ? AND id2 = ? AND id3 = ? AND string_id = ?", selectionID, ids[0], ids[1], ids[2],
						stringID);
				int key = StagingDB.save(conn, "selections", CASUtils.ifnull(id, "-1"), new String[] { "selection_id", "id1", "id2", "id3", "string_id", "sort", "template_id" },
						selectionID, ids[0], ids[1], ids[2], stringID, StagingDB.ref(sort, "sort"), StagingDB.ref(templateID, "templateID"));
				return StagingDB.result(StagingDB.query(conn, StagingRow::new, "SELECT * FROM selections WHERE id = ?", key));
			});
		} catch (ServerException e) {
			return StagingDB.error(new Result(), e);
		}
	}

	@Override
	public Result getAllFindStatments(String sessionID, String classID) {
		try {
			return StagingDB.result(StagingDB.run(sessionID, this, conn -> StagingDB.query(conn, StagingRow::new,
					"SELECT * FROM findstatements WHERE CAST(class_id AS VARCHAR) = ? ORDER BY name, id", classID)));
		} catch (ServerException e) {
			return StagingDB.error(new Result(), e);
		}
	}

	@Override
	public Result getTemplates(String sessionID, String firstEntryLabel, String withPreviews, String search) {
		return list(sessionID, firstEntryLabel, withPreviews, search, "FileDownload?operationName=getTemplatePreview&templateID=",
				"SELECT id, name, CASE WHEN ? AND preview IS NOT NULL THEN CONCAT(?, id) ELSE '' END AS preview FROM templates WHERE LOWER(name) LIKE ? ORDER BY name, id");
	}

	@Override
	public Result getPageTemplates(String sessionID, String firstEntryLabel, String withPreviews, String search) {
		return list(sessionID, firstEntryLabel, withPreviews, search, "FileDownload?operationName=getPagetemplatePreview&pagetemplateID=",
				"SELECT id, name, CASE WHEN ? AND preview IS NOT NULL THEN CONCAT(?, id) ELSE '' END AS preview FROM pagetemplates WHERE LOWER(name) LIKE ? ORDER BY name, id");
	}

	/**
	 * Grids; a grid's preview is the one of its page template.
	 */
	@Override
	public Result getGrids(String sessionID, String firstEntryLabel, String withPreviews, String search) {
		return list(sessionID, firstEntryLabel, withPreviews, search, "FileDownload?operationName=getPagetemplatePreview&pagetemplateID=",
				"SELECT g.id, g.name, g.pagetemplate_id, CASE WHEN ? AND p.preview IS NOT NULL THEN CONCAT(?, p.id) ELSE '' END AS preview FROM grids g"
						+ " LEFT JOIN pagetemplates p ON p.id = g.pagetemplate_id WHERE LOWER(g.name) LIKE ? ORDER BY g.name, g.id");
	}

	@Override
	public Result getPlaceholderName(String sessionID, String placeholderID) {
		try {
			return StagingDB.result(StagingDB.run(sessionID, this, conn -> StagingDB.query(conn, StagingRow::new, "SELECT id, name FROM placeholders WHERE CAST(id AS VARCHAR) = ?",
					placeholderID)));
		} catch (ServerException e) {
			return StagingDB.error(new Result(), e);
		}
	}

	/**
	 * Compares the rows (by name) of a panel statement for node 1 in the dataset of session 1 with those for node 2
	 * in the dataset of session 2: status equal, changed (other stringid), only1 or only2. The rows are wrapped in
	 * {@code <compare label label_2 image_url>}.
	 */
	@Override
	public Result compareStructures(String sessionID, String sessionID2, String panelstatmentID, String id1, String id2, String id3, String stringID, String label, String id1_2,
			String id2_2, String id3_2, String label_2, String imageUrl) {
		try {
			Map<String, StagingRow> second = new LinkedHashMap<>();
			for (StagingRow row : StagingDB.run(sessionID2, this, conn -> execPanelStatement(conn, panelstatmentID, id1_2, id2_2, id3_2, stringID, ""))) {
				second.putIfAbsent(row.get("name"), row);
			}
			List<StagingRow> rows = new ArrayList<>();
			for (StagingRow row : StagingDB.run(sessionID, this, conn -> execPanelStatement(conn, panelstatmentID, id1, id2, id3, stringID, ""))) {
				StagingRow other = second.remove(row.get("name"));
				String status = other == null ? "only1" : other.get("stringid").equals(row.get("stringid")) ? "equal" : "changed";
				rows.add(new StagingRow().set("name", row.get("name")).set("status", status).set("stringid", row.get("stringid")).set("stringid_2", other == null ? "" : other.get("stringid")));
			}
			for (StagingRow other : second.values()) {
				rows.add(new StagingRow().set("name", other.get("name")).set("status", "only2").set("stringid", "").set("stringid_2", other.get("stringid")));
			}
			Result res = StagingDB.result(rows);
			res.xmlresult = "<compare label=\"" + CASUtils.string2attribute(label) + "\" label_2=\"" + CASUtils.string2attribute(label_2) + "\" image_url=\""
					+ CASUtils.string2attribute(imageUrl) + "\">\n" + res.xmlresult + "\n</compare>";
			return res;
		} catch (ServerException e) {
			return StagingDB.error(new Result(), e);
		}
	}

	/**
	 * Runs a panel statement of puc_panelstatement: a SELECT whose named parameters :id1, :id2, :id3 (empty is 0),
	 * :stringID and :importID take the given values.
	 */
	public static List<StagingRow> execPanelStatement(Connection conn, String panelStatementID, String id1, String id2, String id3, String stringID, String importID)
			throws ServerException {
		String statement = StagingDB.first(conn, "SELECT statement FROM puc_panelstatement WHERE CAST(id AS VARCHAR) = ?", panelStatementID);
		if (statement == null || !statement.trim().toLowerCase().startsWith("select")) {
			throw new ServerException(-60, StandardDBBean.class.getName(), "There is no panel statement (a SELECT) with id " + panelStatementID + ".");
		}
		Map<String, String> values = Map.of("id1", or0(id1), "id2", or0(id2), "id3", or0(id3), "stringid", stringID, "importid", importID);
		List<Object> params = new ArrayList<>();
		StringBuffer sql = new StringBuffer();
		Matcher m = PARAMETER.matcher(statement);
		while (m.find()) {
			String value = values.get(m.group(1).toLowerCase());
			if (value == null) {
				throw new ServerException(-61, StandardDBBean.class.getName(), "Panel statement " + panelStatementID + " has an unknown parameter :" + m.group(1) + ".");
			}
			params.add(value);
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		return StagingDB.query(conn, StagingRow::new, sql.toString(), params.toArray());
	}

	private static String or0(String id) {
		return id.isEmpty() ? "0" : id;
	}

	/**
	 * A list of names (search: part of the name, null for all) with their preview links when withPreviews is "1",
	 * headed by an entry with id 0 named firstEntryLabel unless that is "".
	 * @param sql takes withPreviews, the preview link and the name pattern
	 */
	private Result list(String sessionID, String firstEntryLabel, String withPreviews, String search, String previewLink, String sql) {
		try {
			SessionInfo session = StagingDB.session(sessionID, this);
			String key = session.getDataSetName() + "|" + sql + "|" + firstEntryLabel + "|" + withPreviews + "|" + search;
			Result cached = CACHE.get(key);
			if (cached != null) {
				return cached;
			}
			List<StagingRow> rows = StagingDB.run(session, "", this, conn -> StagingDB.query(conn, StagingRow::new, sql, "1".equals(withPreviews), previewLink,
					"%" + CASUtils.ifnull(search, "").toLowerCase() + "%"));
			if (!firstEntryLabel.isEmpty()) {
				rows.add(0, new StagingRow().set("id", "0").set("name", firstEntryLabel).set("preview", ""));
			}
			Result res = StagingDB.result(rows);
			CACHE.put(key, res);
			return res;
		} catch (ServerException e) {
			return StagingDB.error(new Result(), e);
		}
	}
}
