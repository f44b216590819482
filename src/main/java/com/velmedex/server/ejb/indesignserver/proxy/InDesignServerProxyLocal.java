package com.velmedex.server.ejb.indesignserver.proxy;

import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Access to the InDesign Server instances.
 */
@Local
public interface InDesignServerProxyLocal {

	/**
	 * @return true when the starter and the observer have reached every configured instance once
	 */
	boolean initialized();

	InDesignServerInstance[] getAllInDesignServerInstances() throws ServerException;
}
