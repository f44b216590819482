/*
 * Declares the local EJB contract of the import module, through which callers read, create, change
 * and delete import sets, tasks, profiles, datasources and import methods, and read logs,
 * progress, run details, DTDs and lookup lists of countries, clients and languages. Apart from
 * hello, login and login2, every operation declares ServerException, and all but getForTreegrid
 * take the session id as their first argument. Ids, flags and values are passed as Strings.
 */
package com.velmedex.cas.server.importmodule;

import com.velmedex.cas.server.Result;
import com.velmedex.server.entities.stagingarea.ImpDtd;
import com.velmedex.server.entities.stagingarea.ImpDtdxprofile;
import com.velmedex.server.entities.stagingarea.result.ClientResult;
import com.velmedex.server.entities.stagingarea.result.CountriesResult;
import com.velmedex.server.entities.stagingarea.result.ImpDatasourceResult;
import com.velmedex.server.entities.stagingarea.result.ImpImpmethodResult;
import com.velmedex.server.entities.stagingarea.result.ImpImportsetResult;
import com.velmedex.server.entities.stagingarea.result.ImpProfileResult;
import com.velmedex.server.entities.stagingarea.result.ImpRunDetailResult;
import com.velmedex.server.entities.stagingarea.result.ImpTaskResult;
import com.velmedex.server.entities.stagingarea.result.LanguagesResult;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.ProgressInfo;

import javax.ejb.Local;

/**
 * Local business interface of the import module: import sets, tasks, profiles, datasources, methods, logs and progress.
 */
@Local
public interface ImportLocal {

	/** Answers a hello message (no session needed). */
	Result hello(String p1, String p2);

	/** Logs a user into the import module. */
	Result login(String user, String password, String db);

	/** Opens an import module session on an existing session. */
	Result login2(String sessionID, String profileID);

	/**
	 * importID and onlyLast are both Strings, like the ids and flags of the other methods, and the
	 * answer is an array of run detail results.
	 */
	ImpRunDetailResult[] getRunDetails(String sessionID, String importID, String onlyLast) throws ServerException;

	/**
	 * Unlike the other lookups it takes no sessionID, only a node id and a starting level, yet it
	 * still declares ServerException.
	 */
	TreeGridElement[] getForTreegrid(String nodeID, String fromLevel) throws ServerException;

	/** Exports a datasource as XML. */
	String getXMLfromDB(String sessionID, String dataSourceName) throws ServerException;

	/**
	 * Keyed by an import id, where getXMLfromDB is keyed by a datasource name; both return the XML
	 * as one String.
	 */
	String getXML(String sessionID, String importID) throws ServerException;

	void deleteProfile(String sessionID, String id, String clientId) throws ServerException;

	void deleteImpmethod(String sessionID, String id) throws ServerException;

	void deleteDatasource(String sessionID, String id) throws ServerException;

	/**
	 * Besides the task id it takes the import set id and a closeConn flag, all as Strings.
	 */
	void deleteTask(String sessionID, String id, String importSetId, String closeConn) throws ServerException;

	void deleteFromTargetDB(String sessionID, String dbName, String importID, String onlyInActive) throws ServerException;

	void deleteImportSet(String sessionID, String id, String deleteData, String deleteFromTargetDB, String deleteOnlyInactive) throws ServerException;

	/**
	 * The task id comes last here, after the log text and its type.
	 */
	void insertLog(String sessionID, String logData, String logType, String importtaskId) throws ServerException;

	/**
	 * The id travels with the fields, as in the other insertChange methods, which return nothing
	 * except insertChangeImportSet.
	 */
	void insertChangeimpmethod(String sessionID, String id, String name, String step1class, String step2class, String step3class) throws ServerException;

	void insertChangeDatasource(String sessionID, String id, String name, String connectionString, String user, String password, String dbName, String impExp, String connectionType, String clientLanguage, String client) throws ServerException;

	void insertChangeTask(String sessionID, String id, String importId, String dataSourceId, String fileName, String importMethodId, String sort, String status, String taskName, String targetSourceId) throws ServerException;

	/** Inserts or changes an import set and returns it (with its id); the servlet always passes "" as extra. */
	ImpImportsetResult insertChangeImportSet(String sessionID, String id, String description, String language, String client, String dependentTask, String startImm, String startDate, String startTime, String country, String profileId, String extra) throws ServerException;

	/**
	 * Takes nineteen String parameters, which mix profile fields with import set and task fields
	 * such as task name, file, data sources, method, sort, status and start date and time.
	 */
	void insertChangeProfile(String sessionID, String id, String clientId, String description, String impLanguage, String impCountry, String impDescription, String taskName, String fileName, String dataSourceId, String targetDataSourceId, String importMethodId, String sort, String status, String impDependentTask, String impStartImm, String startDate, String startTime, String label) throws ServerException;

	/**
	 * Shares the firstEmpty argument with getClient.
	 */
	ImpProfileResult[] getProfile(String sessionID, String id, String clientId, String datasource, String firstEmpty) throws ServerException;

	CountriesResult[] getCountry(String sessionID, String id) throws ServerException;

	ClientResult[] getClient(String sessionID, String id, String firstEmpty) throws ServerException;

	LanguagesResult[] getLanguage(String sessionID, String id) throws ServerException;

	/** Progress of the running import; entries may be null. */
	ProgressInfo[] getProgress(String sessionID, String importID) throws ServerException;

	/**
	 * rows is the only int parameter of the interface; every other argument is a String.
	 */
	String getXMLLog(String sessionID, String importID, int rows) throws ServerException;

	ImpImpmethodResult[] getImpmethod(String sessionID, String id) throws ServerException;

	ImpDatasourceResult[] getDatasource(String sessionID, String id, String export) throws ServerException;

	ImpTaskResult[] getTask(String sessionID, String importSetId, String id) throws ServerException;

	ImpImportsetResult[] getImportSet(String sessionID, String id, String filterId) throws ServerException;

	/**
	 * Filters by profile id and DTD id together and, like getImpDtd, returns entity objects
	 * instead of result wrappers.
	 */
	ImpDtdxprofile[] getImpDtdXprofile(String sessionID, String profileId, String dtdId) throws ServerException;

	ImpDtd[] getImpDtd(String sessionID, String dtdId) throws ServerException;
}
