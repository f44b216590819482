package com.velmedex.server.ejb.placeholder;

import javax.ejb.Stateless;

/**
 * Implements {@link PlaceholderLocal}.
 */
@Stateless
public class PlaceholderBean implements PlaceholderLocal {
}
