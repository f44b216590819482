package com.velmedex.server.timer;

import com.velmedex.cas.server.Result;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Singleton;

/**
 * Server timer bean (implements ServerTimerLocal); it keeps the running import jobs.
 */
@Singleton
public class ServerTimerBean implements ServerTimerLocal {

	@Override
	public Result startImport(String sessionID, String importSetID) throws ServerException {
		throw new ServerException(-1, this, "ServerTimerLocal.startImport is not implemented yet");
	}

	@Override
	public Result cancelImportJob(String sessionID, String importSetID) throws ServerException {
		throw new ServerException(-1, this, "ServerTimerLocal.cancelImportJob is not implemented yet");
	}
}
