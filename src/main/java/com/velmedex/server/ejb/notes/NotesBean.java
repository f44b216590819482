package com.velmedex.server.ejb.notes;

import javax.ejb.Stateless;

/**
 * Implements {@link NotesLocal}.
 */
@Stateless
public class NotesBean implements NotesLocal {
}
