package com.velmedex.server.ejb.todos;

import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.importmodule.framework.result.CometContainerResult;
import com.velmedex.cas.server.publications.PublicationsLocal;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * The publication planning operations as the ToDo servlet uses them, plus the projects.
 * Implemented by the same bean as {@code PublicationsLocal}.
 */
@Local
public interface ToDoLocal extends PublicationsLocal {

	/** Adds a project of that name; getProjectTree lists it. */
	Result addProject(String sessionID, String name);

	CometContainerResult[] getProjectTree(String sessionID, String id) throws ServerException;
}
