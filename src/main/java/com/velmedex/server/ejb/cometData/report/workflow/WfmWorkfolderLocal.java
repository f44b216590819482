package com.velmedex.server.ejb.cometData.report.workflow;

import javax.ejb.Local;

/**
 * Workflow work folders. Injected by the upload servlet; it has no operations.
 */
@Local
public interface WfmWorkfolderLocal {
}
