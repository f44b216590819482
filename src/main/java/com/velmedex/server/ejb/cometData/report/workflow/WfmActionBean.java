package com.velmedex.server.ejb.cometData.report.workflow;

import javax.ejb.Stateless;

/**
 * Bean of {@link WfmActionLocal}.
 */
@Stateless
public class WfmActionBean implements WfmActionLocal {
}
