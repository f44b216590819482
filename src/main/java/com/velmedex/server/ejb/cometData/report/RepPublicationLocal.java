package com.velmedex.server.ejb.cometData.report;

import javax.ejb.Local;

/**
 * Publication reports. Injected by the upload servlet; no operation is called yet.
 */
@Local
public interface RepPublicationLocal {
}
