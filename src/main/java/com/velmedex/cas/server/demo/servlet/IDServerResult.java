/*
 * Holds the outcome of a server operation in public fields, which can be copied from a Result, and
 * renders them as a Result XML document.
 */
package com.velmedex.cas.server.demo.servlet;

import com.velmedex.cas.server.Result;

import java.io.Serializable;
import java.util.Date;

public class IDServerResult implements Serializable
{
	private static final long serialVersionUID = 421226325992825389L;

	public int resultCode = 0;
	public String errorMessage = "";
	public String xmlresult = "";
	public String action = "";
	public String sessionID = "";
	public int rows = 0;

	public String operationType = "";

	public String fileName = "";

	public IDServerResult()
	{
	}

	/**
	 * Copies each matching field from res; fileName is not carried over and stays empty.
	 */
	public IDServerResult(Result res)
	{
		this.action = res.action;
		this.errorMessage = res.errorMessage;
		this.fileName = "";
		this.operationType = res.operationType;
		this.resultCode = res.resultCode;
		this.rows = res.rows;
		this.sessionID = res.sessionID;
		this.xmlresult = res.xmlresult;
	}

	/**
	 * Returns v when s is null, so toXML never writes the text "null" for a missing field.
	 */
	private static String ifnull(String s, String v)
	{
		if (s == null)
		{
			return v;
		}
		return s;
	}

	/**
	 * action, sessionID and errorMessage go inside CDATA sections, while xmlresult and fileName
	 * are inserted as they are, so xmlresult can carry nested XML; the timestamp is taken fresh on
	 * each call.
	 */
	public String toXML()
	{
		return
				"<Result>\n" +
						"<resultCode>" + resultCode + "</resultCode>\n" +
						"<action><![CDATA[" + ifnull(action, "") + "]]></action>\n" +
						"<sessionID><![CDATA[" + ifnull(sessionID, "") + "]]></sessionID>\n" +
						"<rows>" + rows + "</rows>\n" +
						"<timestamp>" + new Date() + "</timestamp>\n" +
						"<errorMessage><![CDATA[" + ifnull(errorMessage, "") + "]]></errorMessage>\n" +
						"<xmlresult>" + ifnull(xmlresult, "") + "</xmlresult>\n" +
						"<fileName>" + ifnull(fileName, "") + "</fileName>\n" +
						"</Result>";
	}
}
