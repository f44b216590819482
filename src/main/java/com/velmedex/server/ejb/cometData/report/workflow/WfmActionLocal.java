package com.velmedex.server.ejb.cometData.report.workflow;

import javax.ejb.Local;

/**
 * Workflow actions. Injected by the upload servlet; no operation is called yet.
 */
@Local
public interface WfmActionLocal {
}
