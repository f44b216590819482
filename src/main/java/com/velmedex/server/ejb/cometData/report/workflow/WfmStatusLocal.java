package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.entities.cometStandard.report.workflow.WfmStatus;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Local;

/**
 * The workflow statuses of a dataset.
 * A Connection parameter is an open connection of the session's dataset to work in, or null to open one.
 */
@Local
public interface WfmStatusLocal {

	/** The first status for objects of a type ("document", "masterdocument" ...), or null. */
	WfmStatus getFirstStatusByType(String sessionID, String objectType, Connection connection) throws ServerException;
}
