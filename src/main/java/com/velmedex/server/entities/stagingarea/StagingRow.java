package com.velmedex.server.entities.stagingarea;

import com.velmedex.server.utils.CASUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a staging area or standard database table: its columns by lower-case name, sent as
 * one XML element with the columns as attributes. Binary columns (previews) are left out.
 */
public class StagingRow {

	private final Map<String, String> columns = new LinkedHashMap<>();

	public StagingRow() {
	}

	public StagingRow(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			switch (meta.getColumnType(i)) {
			case Types.BLOB:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				break;
			default:
				columns.put(meta.getColumnLabel(i).toLowerCase(), rs.getString(i));
			}
		}
	}

	/**
	 * @return the column's value, "" when it is null or missing
	 */
	public String get(String column) {
		return CASUtils.ifnull(columns.get(column), "");
	}

	public StagingRow set(String column, String value) {
		columns.put(column, value);
		return this;
	}

	public Map<String, String> getColumns() {
		return columns;
	}

	/**
	 * The start tag of this row with its attributes, left open.
	 */
	public String toXMLSpecial() {
		StringBuilder sb = new StringBuilder("<row");
		for (Map.Entry<String, String> e : columns.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(CASUtils.string2attribute(CASUtils.ifnull(e.getValue(), ""))).append('"');
		}
		return sb.toString();
	}

	/**
	 * One XML element for this row, its columns as attributes.
	 */
	public String toXML() {
		return toXMLSpecial() + "/>";
	}
}
