package com.velmedex.server.ejb.cometData.report;

import javax.ejb.Stateless;

/**
 * Bean of {@link RepPublicationLocal}.
 */
@Stateless
public class RepPublicationBean implements RepPublicationLocal {
}
