package com.velmedex.server.ejb.publication;

import com.velmedex.cas.server.Result;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * JDBC helpers shared by the planning beans: the connection to a session's dataset, new ids, parameter
 * parsing and rows as XML.
 */
public final class PlanningDB {

	private PlanningDB() {
	}

	/**
	 * @return a new connection to the session's dataset
	 * @throws ServerException for an unknown session or a dataset that cannot be opened
	 */
	public static Connection open(String sessionID, Object source) throws ServerException {
		return SessionInfo.requireNormalSession(sessionID, source.getClass().getName()).connect(null);
	}

	/**
	 * Work on a session's dataset, for {@link #answer}.
	 */
	public interface SqlWork {
		void run(Connection conn) throws SQLException, ServerException;
	}

	/**
	 * Runs the work on a new connection to the session's dataset; a ServerException or SQLException (code -1)
	 * becomes the result's error.
	 *
	 * @return res
	 */
	public static Result answer(String sessionID, Object source, Result res, SqlWork work) {
		try (Connection conn = open(sessionID, source)) {
			work.run(conn);
		} catch (ServerException e) {
			error(res, e.getErrorCode(), e.getMessage());
		} catch (SQLException e) {
			error(res, -1, e.getMessage());
		}
		return res;
	}

	/**
	 * Puts the error into the result and empties its rows.
	 */
	public static void error(Result res, int code, String message) {
		res.resultCode = code;
		res.errorMessage = message;
		res.rows = 0;
		res.xmlresult = "";
	}

	/**
	 * @return the next id of the planning tables
	 */
	public static long nextId(Connection conn) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR puc_seq"); ResultSet r = ps.executeQuery()) {
			r.next();
			return r.getLong(1);
		}
	}

	/**
	 * @return the id, or null when the value is empty or not a number
	 */
	public static Long id(String value) {
		try {
			return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the id of a new row when value is empty, "0" or "-1"; otherwise the id the value names
	 * @throws ServerException when the value is no number
	 */
	public static long idOrNew(Connection conn, String value, Object source) throws ServerException, SQLException {
		String v = CASUtils.ifnull(value, "").trim();
		if (v.isEmpty() || v.equals("0") || v.equals("-1")) {
			return nextId(conn);
		}
		Long id = id(v);
		if (id == null) {
			throw new ServerException(-1, source, "Invalid id '" + value + "'.");
		}
		return id;
	}

	/**
	 * @return 1 for "1" or "true", 0 for "0" or "false", the number for other numbers, null for null or ""
	 */
	public static Integer number(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String v = value.trim();
		if (v.equalsIgnoreCase("true")) {
			return 1;
		}
		if (v.equalsIgnoreCase("false")) {
			return 0;
		}
		try {
			return Integer.valueOf(v);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return whether a row with this id is in the table (a planning table named by the caller)
	 */
	public static boolean exists(Connection conn, String table, Long id) throws SQLException {
		if (id == null) {
			return false;
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM " + table + " WHERE id = ?")) {
			ps.setLong(1, id);
			try (ResultSet r = ps.executeQuery()) {
				return r.next();
			}
		}
	}

	/**
	 * Writes every row as one element {@code <row column="value" .../>}, the columns lower case (characters that
	 * cannot be in an attribute name become "_").
	 *
	 * @return the number of rows written
	 */
	public static int rowsToXML(ResultSet r, StringBuilder sb) throws SQLException {
		ResultSetMetaData md = r.getMetaData();
		int rows = 0;
		while (r.next()) {
			rowStart(r, md, true, sb);
			sb.append("/>");
			rows++;
		}
		return rows;
	}

	/**
	 * Writes the current row as an unclosed {@code <row column="value" ...}, the columns lower case (characters
	 * that cannot be in an attribute name become "_"; with digitPrefix a name starting with a digit gets a "_").
	 *
	 * @return the value of the column id (of any case), null when there is none
	 */
	public static String rowStart(ResultSet r, ResultSetMetaData md, boolean digitPrefix, StringBuilder sb) throws SQLException {
		String id = null;
		sb.append("<row");
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String label = md.getColumnLabel(i).toLowerCase();
			String value = CASUtils.ifnull(r.getString(i), "");
			id = label.equals("id") ? value : id;
			String name = label.replaceAll("[^a-z0-9_]", "_");
			sb.append(' ').append(digitPrefix && Character.isDigit(name.charAt(0)) ? "_" + name : name).append("=\"")
					.append(CASUtils.string2attribute(value)).append('"');
		}
		return id;
	}

	/**
	 * Runs a query with string parameters and puts {@code <rows>...</rows>} and the row count into the result.
	 */
	public static Result query(Connection conn, Result res, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			StringBuilder sb = new StringBuilder("<rows>");
			try (ResultSet r = ps.executeQuery()) {
				res.rows = rowsToXML(r, sb);
			}
			res.xmlresult = sb.append("</rows>").toString();
		}
		return res;
	}
}
