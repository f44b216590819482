package com.velmedex.server.ejb.todos;

import com.velmedex.cas.server.importmodule.framework.result.CometContainerResult;
import com.velmedex.cas.server.publications.PublicationsLocal;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * The publication planning operations as the ToDo servlet uses them, plus the project tree.
 * Implemented by the same bean as {@code PublicationsLocal}.
 */
@Local
public interface ToDoLocal extends PublicationsLocal {

	CometContainerResult[] getProjectTree(String sessionID, String id) throws ServerException;
}
