/*
 * Builds the instance list once at container start-up from the configured endpoints, then hands
 * the same list to the starter pass and the observer timer, which both read it on their own
 * threads.
 */
package com.velmedex.server.ejb.indesignserver.proxy;

import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Creates one instance for each configured endpoint at start-up and has the starter and the
 * observer reach them.
 */
@Singleton
@Startup
public class InDesignServerPoolBean implements InDesignServerPoolLocal {

	@EJB
	private InDesignServerSettings settings;

	private List<InDesignServerInstance> instances;

	@PostConstruct
	public void init() {
		List<InDesignServerInstance> list = new ArrayList<>();
		for (String endpoint : settings.getInDesignServerEndpoints()) {
			// The number is taken before adding, so the endpoints get 1, 2, 3 in configuration
			// order.
			list.add(new InDesignServerInstance(list.size() + 1, endpoint));
		}
		instances = Collections.unmodifiableList(list);
		InDesignServerInstanceStarter.start(instances);
		InDesignServerInstanceObserver.start(instances);
	}

	@PreDestroy
	public void stop() {
		// Only the timer needs stopping; the starter thread ends after its single pass.
		InDesignServerInstanceObserver.stop();
	}

	@Override
	public List<InDesignServerInstance> getAllInstances() {
		return instances;
	}
}
