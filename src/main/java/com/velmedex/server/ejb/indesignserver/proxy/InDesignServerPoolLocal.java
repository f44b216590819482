/*
 * Local view of the pool bean, whose list is built at start-up and cannot be modified.
 */
package com.velmedex.server.ejb.indesignserver.proxy;

import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;

import java.util.List;

import javax.ejb.Local;

/**
 * The configured InDesign Server instances.
 */
@Local
public interface InDesignServerPoolLocal {

	List<InDesignServerInstance> getAllInstances();
}
