/*
 * Declares the operations on filter window controls and their properties that FilterControlBean
 * implements; each takes the session id first and reports failures as ServerException.
 */
package com.velmedex.cas.server.filtercontrols;

import com.velmedex.server.entities.stagingarea.result.FilterControlsPosResult;
import com.velmedex.server.entities.stagingarea.result.FilterControlsResult;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Local business interface of the filter controls of a window and their properties.
 */
@Local
public interface FilterControlLocal {

	/**
	 * id "-1" inserts a new control; any other id changes that control.
	 */
	FilterControlsResult setFilterControl(String sessionID, String id, String controlType, String description, String searchFilterFlag, String sort, String windowID, String userName) throws ServerException;

	/**
	 * A null propertyValue removes the property; a null or empty propertyName is rejected.
	 */
	void setControlProp(String sessionID, String controlID, String propertyName, String propertyValue) throws ServerException;

	FilterControlsPosResult[] getcontrolProp(String sessionID, String id) throws ServerException;

	FilterControlsResult[] getFilterControls(String sessionID, String windowID, String userName) throws ServerException;
}
