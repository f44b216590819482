package com.velmedex.server.ejb.cometData.report.workflow;

import javax.ejb.Stateless;

/**
 * Bean of {@link WfmWorkitemLocal}.
 */
@Stateless
public class WfmWorkitemBean implements WfmWorkitemLocal {
}
