package com.velmedex.server.ejb.cometData.report;

import javax.ejb.Local;

/**
 * Publication reports. Injected by the upload servlet; it has no operations.
 */
@Local
public interface RepPublicationLocal {
}
