package com.velmedex.server.exception;

/**
 * Thrown when a request parameter cannot be parsed into the type asked for.
 */
public class InvalidParameterFormatException extends ServerException {

	private static final long serialVersionUID = 1L;

	public InvalidParameterFormatException(Object source, String message) {
		super(-3, source, message);
	}
}
