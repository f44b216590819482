package com.velmedex.server.ejb.admin;

import javax.ejb.Stateless;

/**
 * Implements {@link AdminLocal}.
 */
@Stateless
public class AdminBean implements AdminLocal {
}
