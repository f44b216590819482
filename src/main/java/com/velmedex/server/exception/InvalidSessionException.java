package com.velmedex.server.exception;

/**
 * Thrown when a session id names no open session.
 */
public class InvalidSessionException extends ServerException {

	private static final long serialVersionUID = 1L;

	public InvalidSessionException(Object source, String message) {
		super(-2, source, message);
	}
}
