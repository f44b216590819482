package com.velmedex.server.ejb.cometData.report.workflow;

import javax.ejb.Local;

/**
 * Persons taking part in workflows. Injected by the upload servlet; it has no operations.
 */
@Local
public interface WfmPersonLocal {
}
