/*
 * Carries a bean operation's outcome in public fields that callers set directly; toXML passes the
 * object to IDServerResult and returns its XML.
 */
package com.velmedex.cas.server;

import com.velmedex.cas.server.demo.servlet.IDServerResult;

import java.io.Serializable;

/**
 * Result of a bean operation, sent to the clients as XML.
 */
public class Result implements Serializable {

	private static final long serialVersionUID = 1L;

	public int resultCode = 0;
	public String errorMessage = "";
	public String xmlresult = "";
	public String action = "";
	public String sessionID = "";
	public int rows = 0;
	public String operationType = "";

	public Result() {
	}

	/**
	 * Sets only the message and code; the other fields keep their defaults.
	 */
	public Result(String errorMessage, int resultCode) {
		this.errorMessage = errorMessage;
		this.resultCode = resultCode;
	}

	public String toXML() {
		return new IDServerResult(this).toXML();
	}
}
