package com.velmedex.server.ejb.notes;

import javax.ejb.Local;

/**
 * The notes on the pages of a document.
 */
@Local
public interface NotesLocal {
}
