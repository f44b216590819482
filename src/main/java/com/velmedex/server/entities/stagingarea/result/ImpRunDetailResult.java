package com.velmedex.server.entities.stagingarea.result;

import com.velmedex.server.entities.stagingarea.StagingRow;
import com.velmedex.server.utils.CASUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * What one task did in one run of an import set: status, records read and written, times.
 */
public class ImpRunDetailResult extends StagingRow {

	public ImpRunDetailResult(ResultSet rs) throws SQLException {
		super(rs);
	}

	/**
	 * @param xmlType "0" gives the columns as attributes, any other value as child elements
	 */
	public String toXML(String xmlType) {
		if ("0".equals(xmlType)) {
			return toXML();
		}
		StringBuilder sb = new StringBuilder("<row>");
		for (Map.Entry<String, String> e : getColumns().entrySet()) {
			sb.append('<').append(e.getKey()).append('>').append(CASUtils.string2xml(e.getValue())).append("</").append(e.getKey()).append('>');
		}
		return sb.append("</row>").toString();
	}
}
