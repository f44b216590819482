package com.velmedex.cas.server.importmodule;

import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.filters.FilterBean;
import com.velmedex.server.ejb.connection.ConnectionLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.entities.stagingarea.ImpDtd;
import com.velmedex.server.entities.stagingarea.ImpDtdxprofile;
import com.velmedex.server.entities.stagingarea.StagingRow;
import com.velmedex.server.entities.stagingarea.result.ClientResult;
import com.velmedex.server.entities.stagingarea.result.CountriesResult;
import com.velmedex.server.entities.stagingarea.result.ImpDatasourceResult;
import com.velmedex.server.entities.stagingarea.result.ImpImpmethodResult;
import com.velmedex.server.entities.stagingarea.result.ImpImportsetResult;
import com.velmedex.server.entities.stagingarea.result.ImpProfileResult;
import com.velmedex.server.entities.stagingarea.result.ImpRunDetailResult;
import com.velmedex.server.entities.stagingarea.result.ImpTaskResult;
import com.velmedex.server.entities.stagingarea.result.ImportLogFromFile;
import com.velmedex.server.entities.stagingarea.result.LanguagesResult;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;
import com.velmedex.server.utils.ProgressInfo;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

/**
 * Import module bean (implements ImportLocal): the staging area's import sets, tasks, data sources,
 * methods, profiles, DTDs, lists, run details, progress and logs in the session's dataset.
 */
@Stateless
public class ImportBean implements ImportLocal {

	/** The standard database tables that getXMLfromDB exports. */
	private static final String[] STANDARD_TABLES = { "templates", "pagetemplates", "grids", "findstatements", "placeholders", "containers", "infoobjects", "attributes" };

	/** The tables an import writes its records into (children first). */
	static final String[] IMPORTED_TABLES = { "attributes", "infoobjects", "containers" };

	private static final String[] SET_COLUMNS = { "description", "language", "client", "country", "dependent_task", "start_imm", "start_date", "start_time", "profile_id" };

	static final String[] TASK_COLUMNS = { "import_id", "task_name", "file_name", "data_source_id", "target_source_id", "import_method_id", "sort", "status" };

	private static final String[] PROFILE_COLUMNS = { "client_id", "description", "imp_language", "imp_country", "imp_description", "task_name", "file_name", "data_source_id",
			"target_data_source_id", "import_method_id", "sort", "status", "imp_dependent_task", "imp_start_imm", "start_date", "start_time", "label" };

	/** Depth of the test tree of getForTreegrid. */
	private static final int TREE_DEPTH = 3;

	@EJB
	private ConnectionLocal connection;

	@Override
	public Result hello(String p1, String p2) {
		Result res = new Result();
		res.xmlresult = CASUtils.string2xml(("Hello " + CASUtils.ifnull(p1, "") + " " + p2).trim());
		return res;
	}

	@Override
	public Result login(String user, String password, String db) {
		Result res = new Result();
		try {
			res.sessionID = connection.login(user, password, "default", "default", db, "", "", 4, false, "").getSessionid();
		} catch (ServerException e) {
			StagingDB.error(res, e);
		}
		return res;
	}

	/**
	 * A new session of the same login and dataset; with a profile id, the profile must exist and is sent as its row.
	 */
	@Override
	public Result login2(String sessionID, String profileID) {
		Result res = new Result();
		try {
			if (!profileID.isEmpty()) {
				ImpProfileResult[] profiles = getProfile(sessionID, profileID, "", "", "0");
				if (profiles.length == 0) {
					throw new ServerException(-34, this, "There is no import profile with id " + profileID + ".");
				}
				res = StagingDB.result(Arrays.asList(profiles));
			}
			res.sessionID = StagingDB.session(sessionID, this).getNewChildSession().getSessionid();
		} catch (ServerException e) {
			StagingDB.error(res, e);
		}
		return res;
	}

	/**
	 * The run details of an import set ("" for all), with onlyLast only those of its last run.
	 */
	@Override
	public ImpRunDetailResult[] getRunDetails(String sessionID, String importID, String onlyLast) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> StagingDB.query(conn, ImpRunDetailResult::new, "SELECT * FROM imp_rundetail r WHERE (? = '' OR CAST(import_id AS VARCHAR) = ?)"
				+ " AND (? = FALSE OR run_id = (SELECT run_id FROM imp_rundetail WHERE import_id = r.import_id ORDER BY id DESC LIMIT 1)) ORDER BY id", importID, importID,
				StagingDB.flag(onlyLast))).toArray(new ImpRunDetailResult[0]);
	}

	/**
	 * A test tree for the tree grid: the three children of a node one level below fromLevel, leaves at level 3.
	 */
	@Override
	public TreeGridElement[] getForTreegrid(String nodeID, String fromLevel) {
		int level = CASUtils.parseInt(fromLevel, 0) + 1;
		TreeGridElement[] children = new TreeGridElement[level > TREE_DEPTH ? 0 : 3];
		for (int i = 0; i < children.length; i++) {
			children[i] = new TreeGridElement(nodeID.equals("0") ? "" + (i + 1) : nodeID + "." + (i + 1), nodeID, level, level == TREE_DEPTH);
		}
		return children;
	}

	/**
	 * Exports the standard database tables of a dataset, one element a table with its rows.
	 */
	@Override
	public String getXMLfromDB(String sessionID, String dataSourceName) throws ServerException {
		return StagingDB.run(StagingDB.session(sessionID, this), dataSourceName, this, conn -> {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<standarddb dataset=\"" + CASUtils.string2attribute(dataSourceName) + "\">\n");
			for (String table : STANDARD_TABLES) {
				sb.append('<').append(table).append(">\n").append(StagingDB.toXML(StagingDB.query(conn, StagingRow::new, "SELECT * FROM " + table + " ORDER BY id")));
				sb.append("\n</").append(table).append(">\n");
			}
			return sb.append("</standarddb>").toString();
		});
	}

	/**
	 * An import set with its tasks as XML.
	 */
	@Override
	public String getXML(String sessionID, String importID) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> {
			List<ImpImportsetResult> sets = byId(conn, ImpImportsetResult::new, "imp_importset", CASUtils.ifnull(importID, "-1"));
			if (sets.isEmpty()) {
				throw StagingDB.noSuch("imp_importset", importID);
			}
			return "<import>\n" + sets.get(0).toXML() + "\n" + StagingDB.toXML(tasks(conn, importID, "")) + "\n</import>";
		});
	}

	/**
	 * Deletes a profile, or (without id) all profiles of a client.
	 */
	@Override
	public void deleteProfile(String sessionID, String id, String clientId) throws ServerException {
		if (id.isEmpty() && clientId.isEmpty()) {
			throw new ServerException(-35, this, "deleteProfile needs an id or a client_id.");
		}
		StagingDB.run(sessionID, this, conn -> StagingDB.update(conn, "DELETE FROM imp_profile WHERE (? = '' OR CAST(id AS VARCHAR) = ?) AND (? = '' OR CAST(client_id AS VARCHAR) = ?)", id,
				id, clientId, clientId));
	}

	@Override
	public void deleteImpmethod(String sessionID, String id) throws ServerException {
		deleteById(sessionID, "imp_impmethod", id);
	}

	@Override
	public void deleteDatasource(String sessionID, String id) throws ServerException {
		deleteById(sessionID, "imp_datasource", id);
	}

	/**
	 * Deletes a task (of the import set, when one is given); closeConn is not used, every call closes its connection.
	 */
	@Override
	public void deleteTask(String sessionID, String id, String importSetId, String closeConn) throws ServerException {
		StagingDB.run(sessionID, this, conn -> {
			if (StagingDB.update(conn, "DELETE FROM imp_task WHERE CAST(id AS VARCHAR) = ? AND (? = '' OR CAST(import_id AS VARCHAR) = ?)", id, importSetId, importSetId) == 0) {
				throw StagingDB.noSuch("imp_task", id);
			}
			return null;
		});
	}

	/**
	 * Deletes what an import wrote into a dataset ("" for the session's own); with onlyInActive not while it runs.
	 */
	@Override
	public void deleteFromTargetDB(String sessionID, String dbName, String importID, String onlyInActive) throws ServerException {
		SessionInfo session = StagingDB.session(sessionID, this);
		requireInactive(session, importID, onlyInActive);
		deleteImported(session, dbName, importID);
	}

	/**
	 * Deletes an import set with its tasks, run details and logs; deleteData also deletes what it imported into
	 * the session's dataset, deleteFromTargetDB what it imported into its tasks' target datasets.
	 */
	@Override
	public void deleteImportSet(String sessionID, String id, String deleteData, String deleteFromTargetDB, String deleteOnlyInactive) throws ServerException {
		SessionInfo session = StagingDB.session(sessionID, this);
		requireInactive(session, id, deleteOnlyInactive);
		List<String> targets = StagingDB.run(session, "", this, conn -> {
			List<String> dataSets = StagingDB.query(conn, rs -> rs.getString(1), "SELECT DISTINCT COALESCE(d.db_name, '') FROM imp_task t LEFT JOIN imp_datasource d ON d.id = t.target_source_id"
					+ " WHERE CAST(t.import_id AS VARCHAR) = ?", id);
			StagingDB.requireImportSet(conn, id);
			for (String table : new String[] { "imp_log", "imp_rundetail", "imp_task" }) {
				StagingDB.update(conn, "DELETE FROM " + table + " WHERE CAST(import_id AS VARCHAR) = ?", id);
			}
			StagingDB.update(conn, "DELETE FROM imp_importset WHERE CAST(id AS VARCHAR) = ?", id);
			return dataSets;
		});
		if (StagingDB.flag(deleteData)) {
			deleteImported(session, "", id);
		}
		if (StagingDB.flag(deleteFromTargetDB)) {
			for (String dataSet : targets) {
				deleteImported(session, dataSet, id);
			}
		}
	}

	/**
	 * Adds a log line to the import set of a task.
	 */
	@Override
	public void insertLog(String sessionID, String logData, String logType, String importtaskId) throws ServerException {
		StagingDB.run(sessionID, this, conn -> {
			if (StagingDB.update(conn, "INSERT INTO imp_log(import_id, task_id, log_data, log_type, created_on) SELECT import_id, id, ?, ?, ? FROM imp_task WHERE CAST(id AS VARCHAR) = ?", logData,
					logType, CASUtils.getFormattedActualDate(false), importtaskId) == 0) {
				throw StagingDB.noSuch("imp_task", importtaskId);
			}
			return null;
		});
	}

	@Override
	public void insertChangeimpmethod(String sessionID, String id, String name, String step1class, String step2class, String step3class) throws ServerException {
		StagingDB.run(sessionID, this, conn -> StagingDB.save(conn, "imp_impmethod", id, new String[] { "name", "step1class", "step2class", "step3class" }, name, step1class, step2class,
				step3class));
	}

	@Override
	public void insertChangeDatasource(String sessionID, String id, String name, String connectionString, String user, String password, String dbName, String impExp, String connectionType,
			String clientLanguage, String client) throws ServerException {
		StagingDB.run(sessionID, this, conn -> StagingDB.save(conn, "imp_datasource", id, new String[] { "name", "connection_string", "\"user\"", "password", "db_name", "imp_exp",
				"connection_type", "client_language", "client" }, name, connectionString, user, password, dbName, impExp, connectionType, clientLanguage, client));
	}

	/**
	 * Inserts or changes a task of an existing import set.
	 */
	@Override
	public void insertChangeTask(String sessionID, String id, String importId, String dataSourceId, String fileName, String importMethodId, String sort, String status, String taskName,
			String targetSourceId) throws ServerException {
		StagingDB.run(sessionID, this, conn -> {
			StagingDB.requireImportSet(conn, importId);
			return StagingDB.save(conn, "imp_task", id, TASK_COLUMNS, StagingDB.ref(importId, "import_id"), taskName, fileName, StagingDB.ref(dataSourceId, "data_source_id"),
					StagingDB.ref(targetSourceId, "target_source_id"), StagingDB.ref(importMethodId, "import_method_id"), StagingDB.ref(sort, "sort"), status);
		});
	}

	/**
	 * Inserts or changes an import set. A new set with a profile takes the profile's values for the fields left
	 * empty and gets the profile's task. The last argument (always "") is not used.
	 */
	@Override
	public ImpImportsetResult insertChangeImportSet(String sessionID, String id, String description, String language, String client, String dependentTask, String startImm,
			String startDate, String startTime, String country, String profileId, String extra) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> {
			Integer profileKey = StagingDB.ref(profileId, "profile_id");
			List<ImpProfileResult> profiles = profileKey == null ? List.of() : StagingDB.query(conn, ImpProfileResult::new, "SELECT * FROM imp_profile WHERE id = ?", profileKey);
			if (profileKey != null && profiles.isEmpty()) {
				throw StagingDB.noSuch("imp_profile", profileId);
			}
			StagingRow profile = StagingDB.isNew(id) && !profiles.isEmpty() ? profiles.get(0) : new StagingRow();
			int key = StagingDB.save(conn, "imp_importset", id, SET_COLUMNS, or(description, profile.get("imp_description")), or(language, profile.get("imp_language")), or(client, profile.get("client_id")),
					or(country, profile.get("imp_country")), or(dependentTask, profile.get("imp_dependent_task")), or(startImm, profile.get("imp_start_imm")), or(startDate, profile.get("start_date")),
					or(startTime, profile.get("start_time")), profileKey);
			if (!profile.get("id").isEmpty()) {
				StagingDB.save(conn, "imp_task", "-1", TASK_COLUMNS, key, profile.get("task_name"), profile.get("file_name"), StagingDB.ref(profile.get("data_source_id"), ""),
						StagingDB.ref(profile.get("target_data_source_id"), ""), StagingDB.ref(profile.get("import_method_id"), ""), StagingDB.ref(profile.get("sort"), ""), profile.get("status"));
			}
			return StagingDB.query(conn, ImpImportsetResult::new, "SELECT * FROM imp_importset WHERE id = ?", key).get(0);
		});
	}

	@Override
	public void insertChangeProfile(String sessionID, String id, String clientId, String description, String impLanguage, String impCountry, String impDescription, String taskName,
			String fileName, String dataSourceId, String targetDataSourceId, String importMethodId, String sort, String status, String impDependentTask, String impStartImm, String startDate,
			String startTime, String label) throws ServerException {
		StagingDB.run(sessionID, this, conn -> StagingDB.save(conn, "imp_profile", id, PROFILE_COLUMNS, StagingDB.ref(clientId, "client_id"), description, impLanguage, impCountry,
				impDescription, taskName, fileName, StagingDB.ref(dataSourceId, "data_source_id"), StagingDB.ref(targetDataSourceId, "target_data_source_id"),
				StagingDB.ref(importMethodId, "import_method_id"), StagingDB.ref(sort, "sort"), status, impDependentTask, impStartImm, startDate, startTime, label));
	}

	/**
	 * Profiles by id, client and data source ("" for any); firstEmpty puts an empty row first.
	 */
	@Override
	public ImpProfileResult[] getProfile(String sessionID, String id, String clientId, String datasource, String firstEmpty) throws ServerException {
		List<ImpProfileResult> rows = StagingDB.run(sessionID, this, conn -> StagingDB.query(conn, ImpProfileResult::new, "SELECT * FROM imp_profile WHERE (? = '' OR CAST(id AS VARCHAR) = ?)"
				+ " AND (? = '' OR CAST(client_id AS VARCHAR) = ?) AND (? = '' OR CAST(data_source_id AS VARCHAR) = ?) ORDER BY label, id", id, id, clientId, clientId, datasource, datasource));
		if (StagingDB.flag(firstEmpty)) {
			ImpProfileResult empty = new ImpProfileResult();
			empty.set("id", "").set("label", "");
			rows.add(0, empty);
		}
		return rows.toArray(new ImpProfileResult[0]);
	}

	@Override
	public CountriesResult[] getCountry(String sessionID, String id) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> byId(conn, CountriesResult::new, "countries", id)).toArray(new CountriesResult[0]);
	}

	/**
	 * Clients by id ("" for all); firstEmpty puts an empty row first.
	 */
	@Override
	public ClientResult[] getClient(String sessionID, String id, String firstEmpty) throws ServerException {
		List<ClientResult> rows = StagingDB.run(sessionID, this, conn -> byId(conn, ClientResult::new, "clients", id));
		if (StagingDB.flag(firstEmpty)) {
			ClientResult empty = new ClientResult();
			empty.set("id", "").set("name", "");
			rows.add(0, empty);
		}
		return rows.toArray(new ClientResult[0]);
	}

	@Override
	public LanguagesResult[] getLanguage(String sessionID, String id) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> byId(conn, LanguagesResult::new, "languages", id)).toArray(new LanguagesResult[0]);
	}

	/**
	 * The progress of each task of the import set (in their order) in its last run; null for a task the run has not
	 * reached (yet).
	 */
	@Override
	public ProgressInfo[] getProgress(String sessionID, String importID) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> {
			List<String> tasks = StagingDB.query(conn, rs -> rs.getString(1), "SELECT id FROM imp_task WHERE CAST(import_id AS VARCHAR) = ? ORDER BY sort, id", importID);
			ProgressInfo[] progress = new ProgressInfo[tasks.size()];
			for (ProgressInfo p : StagingDB.query(conn, ProgressInfo::new, "SELECT task_id, task_name, run_id, status, records, total,"
					+ " CASE WHEN total > 0 THEN records * 100 / total WHEN status = 'done' THEN 100 ELSE 0 END AS percent FROM imp_rundetail"
					+ " WHERE run_id = (SELECT run_id FROM imp_rundetail WHERE CAST(import_id AS VARCHAR) = ? ORDER BY id DESC LIMIT 1) ORDER BY id", importID)) {
				int i = tasks.indexOf(p.get("task_id"));
				if (i >= 0) {
					progress[i] = p;
				}
			}
			return progress;
		});
	}

	/**
	 * The last rows log lines of an import set (all for a negative number) as {@code <rows>} XML.
	 */
	@Override
	public String getXMLLog(String sessionID, String importID, int rows) throws ServerException {
		List<ImportLogFromFile> logs = StagingDB.run(sessionID, this, conn -> StagingDB.query(conn, rs -> new ImportLogFromFile(rs.getRow(), rs.getString(1), rs.getString(2),
				rs.getString(3)), "SELECT log_data, created_on, log_type FROM imp_log WHERE CAST(import_id AS VARCHAR) = ? ORDER BY id", importID));
		return StagingDB.toXML(logs.subList(rows < 0 ? 0 : Math.max(0, logs.size() - rows), logs.size()), ImportLogFromFile::toXML);
	}

	@Override
	public ImpImpmethodResult[] getImpmethod(String sessionID, String id) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> byId(conn, ImpImpmethodResult::new, "imp_impmethod", id)).toArray(new ImpImpmethodResult[0]);
	}

	/**
	 * Data sources by id and by imp_exp ("" for any), without their passwords.
	 */
	@Override
	public ImpDatasourceResult[] getDatasource(String sessionID, String id, String export) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> StagingDB.query(conn, ImpDatasourceResult::new, "SELECT id, name, connection_string, \"user\", db_name, imp_exp, connection_type,"
				+ " client_language, client FROM imp_datasource WHERE (? = '' OR CAST(id AS VARCHAR) = ?) AND (? = '' OR imp_exp = ?) ORDER BY name, id", id, id, export, export))
				.toArray(new ImpDatasourceResult[0]);
	}

	@Override
	public ImpTaskResult[] getTask(String sessionID, String importSetId, String id) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> tasks(conn, importSetId, id)).toArray(new ImpTaskResult[0]);
	}

	/**
	 * Import sets by id ("" for all) that pass the saved filter filterId ("-1" for none).
	 */
	@Override
	public ImpImportsetResult[] getImportSet(String sessionID, String id, String filterId) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> FilterBean.apply(conn, filterId, "imp_importset", byId(conn, ImpImportsetResult::new, "imp_importset", id)))
				.toArray(new ImpImportsetResult[0]);
	}

	/**
	 * The DTD links of a profile, of one DTD or ("") of every DTD.
	 */
	@Override
	public ImpDtdxprofile[] getImpDtdXprofile(String sessionID, String profileId, String dtdId) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> StagingDB.query(conn, ImpDtdxprofile::new, "SELECT * FROM imp_dtdxprofile WHERE CAST(profile_id AS VARCHAR) = ?"
				+ " AND (? = '' OR CAST(dtd_id AS VARCHAR) = ?) ORDER BY id", profileId, dtdId, dtdId)).toArray(new ImpDtdxprofile[0]);
	}

	@Override
	public ImpDtd[] getImpDtd(String sessionID, String dtdId) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> byId(conn, ImpDtd::new, "imp_dtd", dtdId)).toArray(new ImpDtd[0]);
	}

	/**
	 * The rows of one of the bean's tables with that id, all for "".
	 */
	private static <T> List<T> byId(Connection conn, StagingDB.RowMapper<T> mapper, String table, String id) throws ServerException {
		return StagingDB.query(conn, mapper, "SELECT * FROM " + table + " WHERE (? = '' OR CAST(id AS VARCHAR) = ?) ORDER BY id", id, id);
	}

	/**
	 * The tasks of an import set in their order (all sets for ""), one of them with an id.
	 */
	private static List<ImpTaskResult> tasks(Connection conn, String importSetId, String id) throws ServerException {
		String set = CASUtils.ifnull(importSetId, "");
		return StagingDB.query(conn, ImpTaskResult::new, "SELECT * FROM imp_task WHERE (? = '' OR CAST(import_id AS VARCHAR) = ?) AND (? = '' OR CAST(id AS VARCHAR) = ?) ORDER BY sort, id",
				set, set, id, id);
	}

	private void deleteById(String sessionID, String table, String id) throws ServerException {
		StagingDB.run(sessionID, this, conn -> {
			if (StagingDB.update(conn, "DELETE FROM " + table + " WHERE CAST(id AS VARCHAR) = ?", id) == 0) {
				throw StagingDB.noSuch(table, id);
			}
			return null;
		});
	}

	/**
	 * Deletes the containers, infoobjects and attributes an import wrote into a dataset.
	 */
	private void deleteImported(SessionInfo session, String dataSet, String importId) throws ServerException {
		StagingDB.run(session, dataSet, this, conn -> {
			for (String table : IMPORTED_TABLES) {
				StagingDB.update(conn, "DELETE FROM " + table + " WHERE import_id = ?", ImportEngine.tag(session, importId));
			}
			return null;
		});
	}

	private void requireInactive(SessionInfo session, String importSetId, String onlyInactive) throws ServerException {
		if (StagingDB.flag(onlyInactive) && ImportEngine.running(session, importSetId) != null) {
			throw new ServerException(-36, this, "Import set " + importSetId + " is running.");
		}
	}

	private static String or(String value, String dflt) {
		return value == null || value.isEmpty() ? dflt : value;
	}
}
