package com.velmedex.server.ejb.cometData.report.workflow;

import javax.ejb.Local;

/**
 * Workflow actions. Injected by the upload servlet; it has no operations.
 */
@Local
public interface WfmActionLocal {
}
