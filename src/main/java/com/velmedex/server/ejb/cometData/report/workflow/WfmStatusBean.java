package com.velmedex.server.ejb.cometData.report.workflow;

import com.velmedex.server.entities.cometStandard.report.workflow.WfmStatus;
import com.velmedex.server.exception.ServerException;

import java.sql.Connection;

import javax.ejb.Stateless;

/**
 * Bean of {@link WfmStatusLocal}.
 */
@Stateless
public class WfmStatusBean implements WfmStatusLocal {

	@Override
	public WfmStatus getFirstStatusByType(String sessionID, String objectType, Connection connection)
			throws ServerException {
		throw new ServerException(-1, this, "WfmStatusLocal.getFirstStatusByType is not implemented yet");
	}
}
