package com.velmedex.cas.server.importmodule;

import com.velmedex.server.ejb.LocalBeans;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.entities.stagingarea.StagingRow;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;
import com.velmedex.server.utils.LogInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain stand-in for the import engine, which is not rebuilt here: it reads and stores records and does
 * none of the mapping, checking or transforming of a real import. A run goes through the tasks of an
 * import set in their order. A task reads its records: the lines "container;infoobject;attribute;value" of
 * its file (below the upload directory, in imp_&lt;import set id&gt; or directly), or else the attributes
 * (container, infoobject and attribute keyname and value) of its data source's dataset. It writes them as
 * containers, infoobjects and attributes of the import (import_id = {@link #tag}; "a/b" nests b in a) into its target data source's dataset, or the session's. Run detail and progress go to imp_rundetail,
 * log lines to imp_log and to the run's {@link LogInfo}.
 */
public class ImportEngine implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ImportEngine.class);

	/** The running imports by dataset and import set. */
	private static final Map<String, ImportEngine> RUNNING = new ConcurrentHashMap<>();

	/** The columns that tie a node to its container and infoobject. */
	private static final String[] OWNERS = { "container_id", "infoobject_id" };

	private final SessionInfo session;

	private final String importSetId;

	private final String runId = UUID.randomUUID().toString();

	private final File uploadDir = new File(LocalBeans.getInDesignServerSettings().getUploadDirectory());

	private final LogInfo log = LogInfo.open(runId);

	private volatile boolean cancelled;

	private ImportEngine(SessionInfo session, String importSetId) {
		this.session = session;
		this.importSetId = importSetId;
	}

	/**
	 * @return the import_id of the rows the import set's runs write: its dataset and id, as "demo/12"
	 */
	public static String tag(SessionInfo session, String importSetId) {
		return session.getDataSetName() + "/" + importSetId;
	}

	/**
	 * @return the running import of the set, or null
	 */
	public static ImportEngine running(SessionInfo session, String importSetId) {
		return RUNNING.get(tag(session, importSetId));
	}

	/**
	 * Registers a run of an existing import set that is not running; {@link #run()} does it.
	 */
	public static ImportEngine prepare(SessionInfo session, String importSetId) throws ServerException {
		StagingDB.run(session, "", ImportEngine.class.getName(), conn -> {
			StagingDB.requireImportSet(conn, importSetId);
			return null;
		});
		ImportEngine engine = new ImportEngine(session, importSetId);
		if (RUNNING.putIfAbsent(tag(session, importSetId), engine) != null) {
			throw new ServerException(-50, ImportEngine.class.getName(), "Import set " + importSetId + " is running already.");
		}
		return engine;
	}

	/**
	 * @return the id of the run, under which its LogInfo is kept
	 */
	public String getRunId() {
		return runId;
	}

	/**
	 * Stops the run after the record being written.
	 */
	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		try {
			StagingDB.run(session, "", this, conn -> {
				log(conn, null, "Run " + runId + " of import set " + importSetId + " started.", "info");
				for (StagingRow task : StagingDB.query(conn, StagingRow::new, "SELECT t.*, s.db_name AS source_db, d.db_name AS target_db FROM imp_task t"
						+ " LEFT JOIN imp_datasource s ON s.id = t.data_source_id LEFT JOIN imp_datasource d ON d.id = t.target_source_id"
						+ " WHERE CAST(t.import_id AS VARCHAR) = ? ORDER BY t.sort, t.id", importSetId)) {
					if (!cancelled) {
						runTask(conn, task);
					}
				}
				log(conn, null, "Run " + runId + " of import set " + importSetId + (cancelled ? " cancelled." : " done."), "info");
				return null;
			});
		} catch (ServerException e) {
			LOGGER.error("Import run " + runId + " failed", e);
			log.add(e.getMessage(), "error");
		} finally {
			RUNNING.remove(tag(session, importSetId), this);
		}
	}

	private void runTask(Connection conn, StagingRow task) throws ServerException {
		int detail = StagingDB.insert(conn, "INSERT INTO imp_rundetail(run_id, import_id, task_id, task_name, status, records, total, started_on) VALUES (?, ?, ?, ?, 'running', 0, 0, ?)",
				runId, importSetId, task.get("id"), task.get("task_name"), CASUtils.getFormattedActualDate(false));
		String status;
		String message;
		try {
			List<String[]> records = read(task);
			StagingDB.update(conn, "UPDATE imp_rundetail SET total = ? WHERE id = ?", records.size(), detail);
			log(conn, task, "Task " + task.get("task_name") + ": " + records.size() + " records read.", "info");
			int done = StagingDB.run(session, task.get("target_db"), this, target -> {
				int n = 0;
				while (n < records.size() && !cancelled) {
					write(target, records.get(n++));
					StagingDB.update(conn, "UPDATE imp_rundetail SET records = ? WHERE id = ?", n, detail);
				}
				return n;
			});
			status = cancelled ? "cancelled" : "done";
			message = done + " of " + records.size() + " records written.";
		} catch (ServerException e) {
			status = "error";
			message = e.getMessage();
		}
		StagingDB.update(conn, "UPDATE imp_rundetail SET status = ?, message = ?, ended_on = ? WHERE id = ?", status, message, CASUtils.getFormattedActualDate(false), detail);
		log(conn, task, "Task " + task.get("task_name") + " " + status + ": " + message, status.equals("error") ? "error" : "info");
	}

	private List<String[]> read(StagingRow task) throws ServerException {
		String fileName = task.get("file_name");
		if (!fileName.isEmpty()) {
			List<String[]> records = new ArrayList<>();
			try {
				File file = new File(new File(uploadDir, "imp_" + importSetId), fileName);
				if (!file.isFile()) {
					file = new File(uploadDir, fileName);
				}
				if (!file.getCanonicalPath().startsWith(uploadDir.getCanonicalPath() + File.separator)) {
					throw new IOException("not in the upload directory");
				}
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					if (!line.isBlank()) {
						records.add(Arrays.copyOf(line.split(";", 4), 4));
					}
				}
			} catch (IOException e) {
				throw new ServerException(-51, this, "Cannot read file " + fileName + ": " + e.getMessage());
			}
			return records;
		}
		if (task.get("data_source_id").isEmpty()) {
			throw new ServerException(-52, this, "The task has neither a file nor a data source.");
		}
		return StagingDB.run(session, task.get("source_db"), this, source -> StagingDB.query(source, rs -> new String[] { rs.getString(1), rs.getString(2), rs.getString(3),
				rs.getString(4) }, "SELECT c.keyname, i.keyname, a.keyname, a.\"value\" FROM attributes a LEFT JOIN containers c ON c.id = a.container_id"
						+ " LEFT JOIN infoobjects i ON i.id = a.infoobject_id ORDER BY a.id"));
	}

	/**
	 * Writes a record's containers, infoobjects and attribute (with its value) unless they are there.
	 */
	private void write(Connection target, String[] record) throws ServerException {
		Integer container = null;
		for (String keyname : path(record[0])) {
			container = node(target, "containers", keyname, container);
		}
		Integer infoobject = null;
		for (String keyname : path(record[1])) {
			infoobject = node(target, "infoobjects", keyname, infoobject, container);
		}
		Integer attribute = null;
		for (String keyname : path(record[2])) {
			attribute = node(target, "attributes", keyname, attribute, container, infoobject);
		}
		if (attribute != null) {
			StagingDB.update(target, "UPDATE attributes SET \"value\" = ? WHERE id = ?", CASUtils.ifnull(record[3], ""), attribute);
		}
	}

	private static String[] path(String value) {
		return value == null || value.isBlank() ? new String[0] : value.trim().split("\\s*/\\s*");
	}

	/**
	 * @return the id of the import's node below parent and the owners (container, infoobject), created when missing
	 */
	private int node(Connection conn, String table, String keyname, Integer parent, Integer... owners) throws ServerException {
		StringBuilder where = new StringBuilder("import_id = ? AND keyname = ? AND parent_id IS NOT DISTINCT FROM ?");
		StringBuilder columns = new StringBuilder("import_id, keyname, parent_id");
		Object[] params = new Object[3 + owners.length];
		params[0] = tag(session, importSetId);
		params[1] = keyname;
		params[2] = parent;
		for (int i = 0; i < owners.length; i++) {
			where.append(" AND ").append(OWNERS[i]).append(" IS NOT DISTINCT FROM ?");
			columns.append(", ").append(OWNERS[i]);
			params[3 + i] = owners[i];
		}
		String id = StagingDB.first(conn, "SELECT id FROM " + table + " WHERE " + where, params);
		return id != null ? Integer.parseInt(id) : StagingDB.insert(conn, "INSERT INTO " + table + "(" + columns + ") VALUES (?" + ", ?".repeat(params.length - 1) + ")", params);
	}

	private void log(Connection conn, StagingRow task, String text, String type) throws ServerException {
		StagingDB.update(conn, "INSERT INTO imp_log(import_id, task_id, log_data, log_type, created_on) VALUES (?, ?, ?, ?, ?)", importSetId, task == null ? null : task.get("id"), text,
				type, CASUtils.getFormattedActualDate(false));
		log.add(text, type);
	}
}
