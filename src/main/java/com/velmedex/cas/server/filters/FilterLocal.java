package com.velmedex.cas.server.filters;

import com.velmedex.server.entities.stagingarea.result.FiltersPosResult;
import com.velmedex.server.entities.stagingarea.result.FiltersResult;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Local business interface of the saved search filters and their positions.
 */
@Local
public interface FilterLocal {

	FiltersResult[] getFilters(String sessionID, String windowID, String userName) throws ServerException;

	FiltersPosResult[] getFilterPos(String sessionID, String filterID) throws ServerException;

	void deleteFilter(String sessionID, String filterID) throws ServerException;

	void deleteFilterPos(String sessionID, String filterID, String posID) throws ServerException;

	/** Inserts or updates a filter position; note posID comes before filterID. */
	FiltersPosResult insertUpdateFilterPos(String sessionID, String posID, String filterID, String tableName, String columnName, String operator, String value, String sort, String description) throws ServerException;

	FiltersResult insertUpdateFilter(String sessionID, String filterID, String label, String description, String window, String user) throws ServerException;
}
