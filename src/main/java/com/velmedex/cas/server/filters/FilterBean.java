package com.velmedex.cas.server.filters;

import com.velmedex.cas.server.importmodule.StagingDB;
import com.velmedex.server.entities.stagingarea.StagingRow;
import com.velmedex.server.entities.stagingarea.result.FiltersPosResult;
import com.velmedex.server.entities.stagingarea.result.FiltersResult;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.ejb.Stateless;

/**
 * Filter bean (implements FilterLocal): saved filters of a window and their positions, the conditions
 * "column operator value" that {@link #apply} tests the rows of a list with.
 */
@Stateless
public class FilterBean implements FilterLocal {

	/** The operators a filter position may use. */
	private static final List<String> OPERATORS = List.of("=", "<>", "!=", "<", "<=", ">", ">=", "like", "not like");

	/**
	 * Filters of a window ("" for all windows) of a user and the shared ones ("-1" for every user's).
	 */
	@Override
	public FiltersResult[] getFilters(String sessionID, String windowID, String userName) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> StagingDB.query(conn, FiltersResult::new, "SELECT * FROM filters WHERE (? = '' OR window_id = ?)"
				+ " AND (? = '-1' OR COALESCE(user_name, '') IN ('', ?)) ORDER BY label, id", windowID, windowID, userName, userName)).toArray(new FiltersResult[0]);
	}

	@Override
	public FiltersPosResult[] getFilterPos(String sessionID, String filterID) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> positions(conn, filterID)).toArray(new FiltersPosResult[0]);
	}

	/**
	 * Deletes a filter with its positions.
	 */
	@Override
	public void deleteFilter(String sessionID, String filterID) throws ServerException {
		StagingDB.run(sessionID, this, conn -> {
			StagingDB.update(conn, "DELETE FROM filters_pos WHERE CAST(filter_id AS VARCHAR) = ?", filterID);
			if (StagingDB.update(conn, "DELETE FROM filters WHERE CAST(id AS VARCHAR) = ?", filterID) == 0) {
				throw StagingDB.noSuch("filters", filterID);
			}
			return null;
		});
	}

	/**
	 * Deletes a position of a filter, all its positions when posID is "".
	 */
	@Override
	public void deleteFilterPos(String sessionID, String filterID, String posID) throws ServerException {
		StagingDB.run(sessionID, this, conn -> StagingDB.update(conn, "DELETE FROM filters_pos WHERE CAST(filter_id AS VARCHAR) = ? AND (? = '' OR CAST(id AS VARCHAR) = ?)", filterID, posID,
				posID));
	}

	/**
	 * Inserts (posID "-1") or changes a position of an existing filter; the column is needed and the operator must be
	 * one of =, &lt;&gt;, !=, &lt;, &lt;=, &gt;, &gt;=, like, not like.
	 */
	@Override
	public FiltersPosResult insertUpdateFilterPos(String sessionID, String posID, String filterID, String tableName, String columnName, String operator, String value, String sort,
			String description) throws ServerException {
		if (CASUtils.ifnull(columnName, "").isEmpty() || !OPERATORS.contains(CASUtils.ifnull(operator, "").toLowerCase())) {
			throw new ServerException(-40, this, "A filter position needs a column and one of the operators " + OPERATORS + ", not '" + operator + "'.");
		}
		return StagingDB.run(sessionID, this, conn -> {
			if (StagingDB.first(conn, "SELECT id FROM filters WHERE CAST(id AS VARCHAR) = ?", filterID) == null) {
				throw StagingDB.noSuch("filters", filterID);
			}
			int id = StagingDB.save(conn, "filters_pos", posID, new String[] { "filter_id", "table_name", "column_name", "operator", "\"value\"", "sort", "description" },
					StagingDB.ref(filterID, "filterID"), tableName, columnName, operator.toLowerCase(), CASUtils.ifnull(value, ""), StagingDB.ref(sort, "sort"), description);
			return StagingDB.query(conn, FiltersPosResult::new, "SELECT * FROM filters_pos WHERE id = ?", id).get(0);
		});
	}

	@Override
	public FiltersResult insertUpdateFilter(String sessionID, String filterID, String label, String description, String window, String user) throws ServerException {
		return StagingDB.run(sessionID, this, conn -> {
			int id = StagingDB.save(conn, "filters", filterID, new String[] { "label", "description", "window_id", "user_name" }, label, description, window, user);
			return StagingDB.query(conn, FiltersResult::new, "SELECT * FROM filters WHERE id = ?", id).get(0);
		});
	}

	/**
	 * The rows that meet every position of the filter ("-1" or "" for none) that names the table or no table.
	 * A position's column is the row's column of that (lower-case) name.
	 */
	public static <T extends StagingRow> List<T> apply(Connection conn, String filterID, String table, List<T> rows) throws ServerException {
		List<T> kept = new ArrayList<>();
		List<FiltersPosResult> positions = positions(conn, filterID);
		positions.removeIf(p -> !p.get("table_name").isEmpty() && !p.get("table_name").equalsIgnoreCase(table));
		for (T row : rows) {
			if (positions.stream().allMatch(p -> matches(row.get(p.get("column_name").toLowerCase()), p.get("operator"), p.get("value")))) {
				kept.add(row);
			}
		}
		return kept;
	}

	private static List<FiltersPosResult> positions(Connection conn, String filterID) throws ServerException {
		return StagingDB.query(conn, FiltersPosResult::new, "SELECT * FROM filters_pos WHERE CAST(filter_id AS VARCHAR) = ? ORDER BY sort, id", filterID);
	}

	/**
	 * Compares as numbers when both values are numbers, else as text; like takes % and _ as in SQL, ignoring case.
	 */
	static boolean matches(String actual, String operator, String value) {
		if (operator.endsWith("like")) {
			StringBuilder regex = new StringBuilder();
			for (char ch : value.toLowerCase().toCharArray()) {
				regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
			}
			return Pattern.matches(regex.toString(), actual.toLowerCase()) != operator.startsWith("not");
		}
		int c;
		try {
			c = Double.compare(Double.parseDouble(actual), Double.parseDouble(value));
		} catch (NumberFormatException e) {
			c = actual.compareTo(value);
		}
		switch (operator) {
		case "=":
			return c == 0;
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		case ">":
			return c > 0;
		case ">=":
			return c >= 0;
		default:
			return c != 0;
		}
	}
}
