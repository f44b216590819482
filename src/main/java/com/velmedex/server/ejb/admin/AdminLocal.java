package com.velmedex.server.ejb.admin;

import javax.ejb.Local;

/**
 * Administration of the server.
 */
@Local
public interface AdminLocal {
}
