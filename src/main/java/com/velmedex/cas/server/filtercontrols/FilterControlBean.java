package com.velmedex.cas.server.filtercontrols;

import com.velmedex.server.entities.stagingarea.result.FilterControlsPosResult;
import com.velmedex.server.entities.stagingarea.result.FilterControlsResult;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Stateless;

/**
 * Filter control bean (implements FilterControlLocal).
 */
@Stateless
public class FilterControlBean implements FilterControlLocal {

	@Override
	public FilterControlsResult setFilterControl(String sessionID, String id, String controlType, String description, String searchFilterFlag, String sort, String windowID, String userName) throws ServerException {
		throw new ServerException(-1, this, "FilterControlLocal.setFilterControl is not implemented yet");
	}

	@Override
	public void setControlProp(String sessionID, String controlID, String propertyName, String propertyValue) throws ServerException {
		throw new ServerException(-1, this, "FilterControlLocal.setControlProp is not implemented yet");
	}

	@Override
	public FilterControlsPosResult[] getcontrolProp(String sessionID, String id) throws ServerException {
		throw new ServerException(-1, this, "FilterControlLocal.getcontrolProp is not implemented yet");
	}

	@Override
	public FilterControlsResult[] getFilterControls(String sessionID, String windowID, String userName) throws ServerException {
		throw new ServerException(-1, this, "FilterControlLocal.getFilterControls is not implemented yet");
	}
}
