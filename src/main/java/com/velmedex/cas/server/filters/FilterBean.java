package com.velmedex.cas.server.filters;

import com.velmedex.server.entities.stagingarea.result.FiltersPosResult;
import com.velmedex.server.entities.stagingarea.result.FiltersResult;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Stateless;

/**
 * Filter bean (implements FilterLocal).
 */
@Stateless
public class FilterBean implements FilterLocal {

	@Override
	public FiltersResult[] getFilters(String sessionID, String windowID, String userName) throws ServerException {
		throw new ServerException(-1, this, "FilterLocal.getFilters is not implemented yet");
	}

	@Override
	public FiltersPosResult[] getFilterPos(String sessionID, String filterID) throws ServerException {
		throw new ServerException(-1, this, "FilterLocal.getFilterPos is not implemented yet");
	}

	@Override
	public void deleteFilter(String sessionID, String filterID) throws ServerException {
		throw new ServerException(-1, this, "FilterLocal.deleteFilter is not implemented yet");
	}

	@Override
	public void deleteFilterPos(String sessionID, String filterID, String posID) throws ServerException {
		throw new ServerException(-1, this, "FilterLocal.deleteFilterPos is not implemented yet");
	}

	@Override
	public FiltersPosResult insertUpdateFilterPos(String sessionID, String posID, String filterID, String tableName, String columnName, String operator, String value, String sort, String description) throws ServerException {
		throw new ServerException(-1, this, "FilterLocal.insertUpdateFilterPos is not implemented yet");
	}

	@Override
	public FiltersResult insertUpdateFilter(String sessionID, String filterID, String label, String description, String window, String user) throws ServerException {
		throw new ServerException(-1, this, "FilterLocal.insertUpdateFilter is not implemented yet");
	}
}
