package com.velmedex.server.timer;

import com.velmedex.cas.server.Result;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Local business interface of the server timer that runs import jobs.
 */
@Local
public interface ServerTimerLocal {

	/** Starts the import of an import set. */
	Result startImport(String sessionID, String importSetID) throws ServerException;

	/** Cancels the running import job of an import set. */
	Result cancelImportJob(String sessionID, String importSetID) throws ServerException;
}
