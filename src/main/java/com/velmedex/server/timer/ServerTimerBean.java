package com.velmedex.server.timer;

import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.importmodule.ImportEngine;
import com.velmedex.cas.server.importmodule.StagingDB;
import com.velmedex.server.exception.ServerException;

import javax.annotation.Resource;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;
import javax.enterprise.concurrent.ManagedExecutorService;

/**
 * Server timer bean (implements ServerTimerLocal): starts import runs in the background and cancels them.
 */
@Singleton
@Lock(LockType.READ)
public class ServerTimerBean implements ServerTimerLocal {

	@Resource
	private ManagedExecutorService executor;

	/**
	 * Starts a run of an import set that is not running; the Result's xmlresult is the run's id (the id of its log).
	 */
	@Override
	public Result startImport(String sessionID, String importSetID) throws ServerException {
		ImportEngine run = ImportEngine.prepare(StagingDB.session(sessionID, this), importSetID);
		executor.execute(run);
		Result res = new Result();
		res.xmlresult = run.getRunId();
		return res;
	}

	/**
	 * Stops the running import of an import set; the Result's xmlresult is the run's id.
	 */
	@Override
	public Result cancelImportJob(String sessionID, String importSetID) throws ServerException {
		ImportEngine run = ImportEngine.running(StagingDB.session(sessionID, this), importSetID);
		if (run == null) {
			throw new ServerException(-53, this, "Import set " + importSetID + " is not running.");
		}
		run.cancel();
		Result res = new Result();
		res.xmlresult = run.getRunId();
		return res;
	}
}
