package com.velmedex.server.ejb.cometData.report.workflow;

import javax.ejb.Stateless;

/**
 * Bean of {@link WfmWorkfolderLocal}.
 */
@Stateless
public class WfmWorkfolderBean implements WfmWorkfolderLocal {
}
