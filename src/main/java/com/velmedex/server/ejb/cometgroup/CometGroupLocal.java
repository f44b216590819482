/*
 * Declares the deletion of a comet group in a document; CometGroupBean sends it as a deletegroup
 * command.
 */
package com.velmedex.server.ejb.cometgroup;

import com.velmedex.server.ejb.indesignserver.Comet;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * The comet groups of a document.
 */
@Local
public interface CometGroupLocal {

	void deleteGroup(String sessionID, String documentID, int groupUID, Comet.ReorganizeLevel level, String options)
			throws ServerException;
}
