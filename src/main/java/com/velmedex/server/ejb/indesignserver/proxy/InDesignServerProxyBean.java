/*
 * Lets other beans ask whether the pool is ready, meaning both the start-up pass and the first
 * observer pass have finished, and get its instances as a new array.
 */
package com.velmedex.server.ejb.indesignserver.proxy;

import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;

import javax.ejb.EJB;
import javax.ejb.Singleton;

/**
 * Access to the InDesign Server instances of the pool.
 */
@Singleton
public class InDesignServerProxyBean implements InDesignServerProxyLocal {

	@EJB
	private InDesignServerPoolLocal pool;

	@Override
	public boolean initialized() {
		return InDesignServerInstanceStarter.isInitialized() && InDesignServerInstanceObserver.isInitialized();
	}

	@Override
	public InDesignServerInstance[] getAllInDesignServerInstances() {
		return pool.getAllInstances().toArray(new InDesignServerInstance[0]);
	}
}
