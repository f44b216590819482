package com.velmedex.server.ejb.cometConfig;

import javax.ejb.Local;

/**
 * The configuration of the comet data: templates, page templates and their previews.
 */
@Local
public interface CometConfigLocal {
}
