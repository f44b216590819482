package com.velmedex.cas.server.importmodule;

import com.velmedex.cas.server.Result;
import com.velmedex.server.ejb.LocalBeans;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.entities.stagingarea.StagingRow;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * JDBC helpers of the import module, the filters and the standard database: connections to a session's
 * datasets, rows, inserts and updates, ids and flags.
 */
public final class StagingDB {

	/**
	 * Makes an object of the current row of a result set.
	 */
	public interface RowMapper<T> {
		T map(ResultSet rs) throws SQLException;
	}

	/**
	 * Work done with a connection.
	 */
	public interface Work<T> {
		T apply(Connection conn) throws ServerException;
	}

	private StagingDB() {
	}

	public static SessionInfo session(String sessionID, Object caller) throws ServerException {
		return SessionInfo.requireNormalSession(sessionID, caller.getClass().getName());
	}

	/**
	 * Does the work with a connection to the session's dataset.
	 */
	public static <T> T run(String sessionID, Object caller, Work<T> work) throws ServerException {
		return run(session(sessionID, caller), "", caller, work);
	}

	/**
	 * Does the work with a connection to a dataset of the session's server, then closes the connection.
	 * @param dataSetName a dataset of the settings, "" or null for the session's own
	 */
	public static <T> T run(SessionInfo session, String dataSetName, Object caller, Work<T> work) throws ServerException {
		Connection conn = open(session, dataSetName, caller);
		try {
			return work.apply(conn);
		} finally {
			try {
				conn.close();
			} catch (SQLException e) {
				// the work is done; a failing close changes nothing of it
			}
		}
	}

	private static Connection open(SessionInfo session, String dataSetName, Object caller) throws ServerException {
		String name = CASUtils.ifnull(dataSetName, "");
		if (name.equals(session.getDataSetName())) {
			name = "";
		} else if (!name.isEmpty() && LocalBeans.getInDesignServerSettings().getPropertyValue("datasets", name, null) == null) {
			throw new ServerException(-12, caller, "Unknown dataset '" + name + "'.");
		}
		return session.connect(name.isEmpty() ? null : name);
	}

	private static PreparedStatement prepare(Connection conn, String sql, int keys, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql, keys);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	public static <T> List<T> query(Connection conn, RowMapper<T> mapper, String sql, Object... params) throws ServerException {
		List<T> rows = new ArrayList<>();
		try (PreparedStatement ps = prepare(conn, sql, Statement.NO_GENERATED_KEYS, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				rows.add(mapper.map(rs));
			}
		} catch (SQLException e) {
			throw new ServerException(-30, StagingDB.class.getName(), "Query failed: " + e.getMessage(), e);
		}
		return rows;
	}

	/**
	 * @return the first column of the first row, null when there is no row
	 */
	public static String first(Connection conn, String sql, Object... params) throws ServerException {
		List<String> values = query(conn, rs -> rs.getString(1), sql, params);
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * @return the number of rows changed
	 */
	public static int update(Connection conn, String sql, Object... params) throws ServerException {
		try (PreparedStatement ps = prepare(conn, sql, Statement.NO_GENERATED_KEYS, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new ServerException(-31, StagingDB.class.getName(), "Update failed: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the id of the new row
	 */
	public static int insert(Connection conn, String sql, Object... params) throws ServerException {
		try (PreparedStatement ps = prepare(conn, sql, Statement.RETURN_GENERATED_KEYS, params)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		} catch (SQLException e) {
			throw new ServerException(-31, StagingDB.class.getName(), "Insert failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Inserts a row (id "-1", "0" or "") or updates the row with that id.
	 * @param table and columns: names of the caller's tables, never request values
	 * @return the id of the row
	 */
	public static int save(Connection conn, String table, String id, String[] columns, Object... values) throws ServerException {
		if (isNew(id)) {
			return insert(conn, "INSERT INTO " + table + "(" + String.join(", ", columns) + ") VALUES ("
					+ Arrays.stream(columns).map(c -> "?").collect(Collectors.joining(", ")) + ")", values);
		}
		Integer key = ref(id, table + ".id");
		Object[] params = Arrays.copyOf(values, values.length + 1);
		params[values.length] = key;
		if (update(conn, "UPDATE " + table + " SET " + Arrays.stream(columns).map(c -> c + " = ?").collect(Collectors.joining(", ")) + " WHERE id = ?", params) == 0) {
			throw noSuch(table, id);
		}
		return key;
	}

	/**
	 * @throws ServerException when there is no import set with this id
	 */
	public static void requireImportSet(Connection conn, String id) throws ServerException {
		if (first(conn, "SELECT id FROM imp_importset WHERE CAST(id AS VARCHAR) = ?", id) == null) {
			throw noSuch("imp_importset", id);
		}
	}

	public static ServerException noSuch(String table, String id) {
		return new ServerException(-32, StagingDB.class.getName(), "There is no " + table + " with id " + id + ".");
	}

	/**
	 * @return true when the id asks for a new row: "", "0" or a negative number
	 */
	public static boolean isNew(String id) throws ServerException {
		Integer key = ref(id, "id");
		return key == null || key <= 0;
	}

	/**
	 * @return the number, null for null or ""
	 * @throws ServerException when the value is no whole number
	 */
	public static Integer ref(String value, String what) throws ServerException {
		String v = CASUtils.ifnull(value, "").trim();
		try {
			return v.isEmpty() ? null : Integer.valueOf(v);
		} catch (NumberFormatException e) {
			throw new ServerException(-33, StagingDB.class.getName(), "Invalid " + what + " '" + value + "'.");
		}
	}

	/**
	 * @return true for "1" and "true"
	 */
	public static boolean flag(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * The rows as the servlets send them: {@code <rows>}, one tab-indented element a line, {@code </rows>}.
	 */
	public static String toXML(List<? extends StagingRow> rows) {
		return toXML(rows, StagingRow::toXML);
	}

	/**
	 * Like {@link #toXML(List)}, each item's element written by toXML.
	 */
	public static <T> String toXML(List<T> items, Function<? super T, String> toXML) {
		StringBuilder sb = new StringBuilder("<rows>\n");
		for (T item : items) {
			sb.append('\t').append(toXML.apply(item)).append('\n');
		}
		return sb.append("</rows>").toString();
	}

	/**
	 * Puts the rows and their number into a new Result.
	 */
	public static Result result(List<? extends StagingRow> rows) {
		Result res = new Result();
		res.xmlresult = toXML(rows);
		res.rows = rows.size();
		return res;
	}

	/**
	 * Puts the error into a Result, for the beans that answer with Results and throw nothing.
	 */
	public static Result error(Result res, ServerException e) {
		res.resultCode = e.getErrorCode();
		res.errorMessage = e.getLocalizedMessage();
		return res;
	}
}
