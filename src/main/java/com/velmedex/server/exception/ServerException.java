package com.velmedex.server.exception;

/**
 * Checked exception of the server beans: an error code, the module that raised it and a message.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	private final String serverModule;

	public ServerException(int errorCode, Object source, String message) {
		super(message);
		this.errorCode = errorCode;
		this.serverModule = source == null ? "" : source instanceof String ? (String) source : source.getClass().getName();
	}

	public ServerException(int errorCode, Object source, String message, Throwable cause) {
		this(errorCode, source, message);
		initCause(cause);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getCode() {
		return errorCode;
	}

	public String getServerModule() {
		return serverModule;
	}

	public String getPlainMessage() {
		return getMessage();
	}
}
