package com.velmedex.server.ejb.cometData.report.workflow;

import javax.ejb.Stateless;

/**
 * Bean of {@link WfmPersonLocal}.
 */
@Stateless
public class WfmPersonBean implements WfmPersonLocal {
}
