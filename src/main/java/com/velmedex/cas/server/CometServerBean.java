package com.velmedex.cas.server;

import com.velmedex.server.ejb.publication.PlanningDB;

import java.sql.Statement;

import javax.ejb.Stateless;

/**
 * Implements {@link CometServer}: the menu of a module (table menu_item) and the SQL that clients send, run on
 * the session's dataset.
 */
@Stateless
public class CometServerBean implements CometServer {

	/**
	 * @return the menu items of the module ("" for all) by their sort, as rows
	 */
	@Override
	public Result getMenu(String sessionID, String moduleName) {
		Result res = new Result();
		res.action = "getMenu(" + moduleName + ")";
		return PlanningDB.answer(sessionID, this, res, conn -> PlanningDB.query(conn, res,
				"SELECT id, module_name, label, action, sort FROM menu_item WHERE ? = '' OR module_name = ? ORDER BY sort, id", moduleName, moduleName));
	}

	/**
	 * Runs an INSERT, UPDATE or DELETE; rows is the number of rows it changed.
	 */
	@Override
	public Result execDMLSQL(String sessionID, String sql, String operationType) {
		Result res = new Result();
		res.action = "execDMLSQL";
		res.operationType = operationType;
		if (sql == null || sql.trim().isEmpty()) {
			PlanningDB.error(res, -1, "No SQL statement given.");
			return res;
		}
		return PlanningDB.answer(sessionID, this, res, conn -> {
			try (Statement st = conn.createStatement()) {
				res.rows = st.executeUpdate(sql);
			}
		});
	}

	/**
	 * Runs a query; xmlresult holds one row element per row with the columns as attributes.
	 */
	@Override
	public Result getSQLResultsAsXML(String sessionID, String sql, String operationType) {
		Result res = new Result();
		res.action = "getSQLResultsAsXML";
		res.operationType = operationType;
		if (sql == null || sql.trim().isEmpty()) {
			PlanningDB.error(res, -1, "No SQL statement given.");
			return res;
		}
		return PlanningDB.answer(sessionID, this, res, conn -> PlanningDB.query(conn, res, sql));
	}
}
