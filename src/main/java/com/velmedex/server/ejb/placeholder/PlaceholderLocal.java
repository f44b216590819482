package com.velmedex.server.ejb.placeholder;

import javax.ejb.Local;

/**
 * The placeholders of a document.
 */
@Local
public interface PlaceholderLocal {
}
