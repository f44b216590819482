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

import javax.ejb.Stateless;

/**
 * Import module bean (implements ImportLocal).
 */
@Stateless
public class ImportBean implements ImportLocal {

	@Override
	public Result hello(String p1, String p2) {
		throw new UnsupportedOperationException("ImportLocal.hello is not implemented yet");
	}

	@Override
	public Result login(String user, String password, String db) {
		throw new UnsupportedOperationException("ImportLocal.login is not implemented yet");
	}

	@Override
	public Result login2(String sessionID, String profileID) {
		throw new UnsupportedOperationException("ImportLocal.login2 is not implemented yet");
	}

	@Override
	public ImpRunDetailResult[] getRunDetails(String sessionID, String importID, String onlyLast) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getRunDetails is not implemented yet");
	}

	@Override
	public TreeGridElement[] getForTreegrid(String nodeID, String fromLevel) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getForTreegrid is not implemented yet");
	}

	@Override
	public String getXMLfromDB(String sessionID, String dataSourceName) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getXMLfromDB is not implemented yet");
	}

	@Override
	public String getXML(String sessionID, String importID) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getXML is not implemented yet");
	}

	@Override
	public void deleteProfile(String sessionID, String id, String clientId) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.deleteProfile is not implemented yet");
	}

	@Override
	public void deleteImpmethod(String sessionID, String id) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.deleteImpmethod is not implemented yet");
	}

	@Override
	public void deleteDatasource(String sessionID, String id) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.deleteDatasource is not implemented yet");
	}

	@Override
	public void deleteTask(String sessionID, String id, String importSetId, String closeConn) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.deleteTask is not implemented yet");
	}

	@Override
	public void deleteFromTargetDB(String sessionID, String dbName, String importID, String onlyInActive) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.deleteFromTargetDB is not implemented yet");
	}

	@Override
	public void deleteImportSet(String sessionID, String id, String deleteData, String deleteFromTargetDB, String deleteOnlyInactive) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.deleteImportSet is not implemented yet");
	}

	@Override
	public void insertLog(String sessionID, String logData, String logType, String importtaskId) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.insertLog is not implemented yet");
	}

	@Override
	public void insertChangeimpmethod(String sessionID, String id, String name, String step1class, String step2class, String step3class) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.insertChangeimpmethod is not implemented yet");
	}

	@Override
	public void insertChangeDatasource(String sessionID, String id, String name, String connectionString, String user, String password, String dbName, String impExp, String connectionType, String clientLanguage, String client) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.insertChangeDatasource is not implemented yet");
	}

	@Override
	public void insertChangeTask(String sessionID, String id, String importId, String dataSourceId, String fileName, String importMethodId, String sort, String status, String taskName, String targetSourceId) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.insertChangeTask is not implemented yet");
	}

	@Override
	public ImpImportsetResult insertChangeImportSet(String sessionID, String id, String description, String language, String client, String dependentTask, String startImm, String startDate, String startTime, String country, String profileId, String extra) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.insertChangeImportSet is not implemented yet");
	}

	@Override
	public void insertChangeProfile(String sessionID, String id, String clientId, String description, String impLanguage, String impCountry, String impDescription, String taskName, String fileName, String dataSourceId, String targetDataSourceId, String importMethodId, String sort, String status, String impDependentTask, String impStartImm, String startDate, String startTime, String label) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.insertChangeProfile is not implemented yet");
	}

	@Override
	public ImpProfileResult[] getProfile(String sessionID, String id, String clientId, String datasource, String firstEmpty) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getProfile is not implemented yet");
	}

	@Override
	public CountriesResult[] getCountry(String sessionID, String id) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getCountry is not implemented yet");
	}

	@Override
	public ClientResult[] getClient(String sessionID, String id, String firstEmpty) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getClient is not implemented yet");
	}

	@Override
	public LanguagesResult[] getLanguage(String sessionID, String id) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getLanguage is not implemented yet");
	}

	@Override
	public ProgressInfo[] getProgress(String sessionID, String importID) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getProgress is not implemented yet");
	}

	@Override
	public String getXMLLog(String sessionID, String importID, int rows) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getXMLLog is not implemented yet");
	}

	@Override
	public ImpImpmethodResult[] getImpmethod(String sessionID, String id) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getImpmethod is not implemented yet");
	}

	@Override
	public ImpDatasourceResult[] getDatasource(String sessionID, String id, String export) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getDatasource is not implemented yet");
	}

	@Override
	public ImpTaskResult[] getTask(String sessionID, String importSetId, String id) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getTask is not implemented yet");
	}

	@Override
	public ImpImportsetResult[] getImportSet(String sessionID, String id, String filterId) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getImportSet is not implemented yet");
	}

	@Override
	public ImpDtdxprofile[] getImpDtdXprofile(String sessionID, String profileId, String dtdId) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getImpDtdXprofile is not implemented yet");
	}

	@Override
	public ImpDtd[] getImpDtd(String sessionID, String dtdId) throws ServerException {
		throw new ServerException(-1, this, "ImportLocal.getImpDtd is not implemented yet");
	}
}
