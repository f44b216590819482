/*
 * Serves three publication-workflow status operations over HTTP GET, chosen by the operationName
 * parameter, and answers with XML. doGet base64-decodes parameters by default, maps the name onto
 * the operations enum and calls the matching private method. Each method reads its own parameters,
 * calls the injected PublicationWorkflowLocal bean and wraps either the answer or the
 * ServerException's code and message in a Result. The Result's toXML output, or a plain error text
 * when no operationName is given, is sent gzip-compressed if the client accepts gzip.
 */
package com.velmedex.cas.publicationWorkflow;

import com.velmedex.cas.server.Constants;
import com.velmedex.cas.server.Result;
import com.velmedex.server.ejb.publicationWorkflow.PublicationWorkflowLocal;
import com.velmedex.server.ejb.publicationWorkflow.StatusObjectList;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.ejb.EJB;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class PublicationWorkflow
 */
@WebServlet("/PublicationWorkflow")
public class PublicationWorkflow extends HttpServlet implements Servlet{
	
	/**
	 * Constant names must match operationName exactly, because valueOf is case-sensitive.
	 */
	enum operations {getStatusListOfObject,setStatusOfObject,getStatusOfObject};
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Built from Constants.RELEASE, e.g. release "5" gives "1.0.5".
	 */
	public final static String VERSION = "1.0."+Constants.RELEASE;
	
	@EJB
    private PublicationWorkflowLocal pubWorkflow;

	/**
	 * Java Constructor
	 * 
	 * @see HttpServlet#HttpServlet()
	 */
	public PublicationWorkflow() {
		super();
	}

	/**
	 *
	 * doGet is called by the HTTP-Server to declare the web service operations.
	 * The desired operation is encoded in the URL and analyzed in order to call
	 * the related method.
	 * 
	 * The following parameters must be handed over by using an HTTP-GET request:
	 * 
	 * operationName -> Name of the desired web service method.
	 * 
	 * These parameters are related to the PublicationWorkflow.class:
	 * 
	 * getStatusListOfObject   -> sessionID
	 *                              keynameOfEntity
	 *                              keyname
	 * setStatusOfObject       -> sessionID
	 *                              keynameOfEntity
	 *                              statusID
	 *                              objectID
	 *                              publicationID
	 * getStatusOfObject       -> sessionID
	 *                              keynameOfEntity
     *                              keyname
	 *                              objectID
     *                              publicationID
     
	 * @param request
	 *            HTTP-Server request
	 * @param response
	 *            HTTP-Server response
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Parameters are decoded unless base64 is exactly "no"; "NO" or "false" still decode.
		boolean decode=true;
		if(request.getParameter("base64")!=null) {
			if(request.getParameter("base64").equals("no"))
				decode=false;
		}
		// A missing operationName yields null, so res stays null and the plain error text below is
		// sent without XML headers.
		String operationName = CASUtils.getBase64Decoded(request.getParameter("operationName"),decode);
		boolean sendOnlyXML = false;
		// Default text, reused as the message of the error Result for unknown names.
		String result = "Error!!! Unknown operation ["+operationName+", base64="+request.getParameter("base64")+"] from "+request.getRemoteHost()+" host (address: "+request.getRemoteAddr()+")\n"+request.getRequestURL();
		Result res = null;
		if(operationName!=null) {
			operations operation = null;
			try {
				// An unknown name throws IllegalArgumentException, which is turned into a Result
				// with code -1 so the client still gets XML.
				operation = operations.valueOf(operationName);
			} catch (IllegalArgumentException e) {
				res = new Result(result,-1);
			}
			if(operation!=null) {
				switch(operation) {
					case getStatusListOfObject:
						res = getStatusListOfObject(request,decode);
						break;
					case setStatusOfObject:
						res = setStatusOfObject(request,decode);
						break;
					case getStatusOfObject:
						res = getStatusOfObject(request,decode);
						break;
					default:
						res = new Result(result,-1);
						break;
				}
			}
		}
		// Content type and no-cache headers are set only when there is a Result.
		if(res!=null) {
			response.setContentType("Application/xml; charset=UTF-8");
			response.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
			response.setHeader("Pragma", "no-cache"); // HTTP 1.0
			response.setDateHeader("Expires", 0); // Proxies.
			// sendOnlyXML is false here, so the full Result.toXML() envelope is sent.
			if(sendOnlyXML)
				result = res.xmlresult;
			else
				result = res.toXML();
		}
		String encoding = request.getHeader("Accept-Encoding");
		// Matches "gzip" anywhere in the header, e.g. "gzip, deflate".
		if (encoding != null && encoding.indexOf("gzip") >= 0) {
			response.setHeader("Content-Encoding", "gzip");
			OutputStream o = response.getOutputStream();
			GZIPOutputStream gz =  new GZIPOutputStream(o);
        	gz.write(result.getBytes(StandardCharsets.UTF_8));
        	// Closing the GZIPOutputStream writes the gzip trailer; it must come before the
        	// response stream is closed.
        	gz.close();
        	o.close();
		} else {
			// Without gzip, the text goes through the writer with a trailing line break.
			PrintWriter out = response.getWriter();
			out.println(result);
			out.flush();
			out.close();	
		}
	}

	// ----------------------------------------------------------------------
	// Publication's methods
	// ----------------------------------------------------------------------
	private Result getStatusListOfObject(HttpServletRequest request,boolean decode) {
		// This Result carries the error fields if the bean call throws.
		Result res = new Result();
		String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode),"");
		String keynameOfEntity = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("keynameOfEntity"),decode),"");
		String keyname = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("keyname"),decode),"");
		try {
			StatusObjectList[] result = pubWorkflow.getStatusListOfObject(sessionID,keynameOfEntity,keyname);
			res = new Result();
			int i = 0;
			// Wraps each StatusObjectList's XML in <rows>; rows counts the entries, so a null
			// array gives an empty <rows></rows> and 0 rows.
			res.xmlresult  = "<rows>\n";
			if(result!=null) {
				for(;i<result.length;i++) {
					res.xmlresult += result[i].toXML();
				}
			}
			res.xmlresult += "</rows>";
			res.rows = i;
		} catch (ServerException e) {
			// Records the call with its three inputs so the error response shows what was asked.
			res.action = "getStatusListOfObject("+sessionID+"|"+keynameOfEntity+"|"+keyname+")";
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getMessage();
			res.rows = 0;
		}
		return res;
	}

	private Result setStatusOfObject(HttpServletRequest request,boolean decode) {
		Result res = new Result();
		String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode),"");
		String keynameOfEntity = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("keynameOfEntity"),decode),"");
		String statusID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("statusID"),decode),"");
		String objectID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("objectID"),decode),"");
		String publicationID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationID"),decode),"");
		try {
			// The returned id goes through CASUtils.string2xml inside an <id> element, and rows is
			// fixed at 1.
			String id = pubWorkflow.setStatusOfObject(sessionID,keynameOfEntity,statusID,objectID,publicationID);
			res = new Result();
			res.rows = 1;
			res.xmlresult  = "<id>\n";
			res.xmlresult += CASUtils.string2xml(id);
			res.xmlresult += "</id>";
		} catch (ServerException e) {
			res.action = "setSatusOfObject("+sessionID+")";
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getMessage();
			res.rows = 0;
		}
		return res;
	}

	private Result getStatusOfObject(HttpServletRequest request, boolean decode) {
		Result res = new Result();
		String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode),"");
		String keynameOfEntity = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("keynameOfEntity"),decode),"");
		String keyname = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("keyname"),decode),"");
		String objectID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("objectID"),decode),"");
		String publicationID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationID"),decode),"");
		try {
			// Exactly one status object is expected, so rows is fixed at 1 rather than counted.
			StatusObjectList result = pubWorkflow.getStatusOfObject(sessionID,keynameOfEntity, keyname, objectID, publicationID);
			res = new Result();
			res.rows = 1;
			res.xmlresult  = "<rows>\n";
			res.xmlresult += result.toXML();
			res.xmlresult += "</rows>";
		} catch (ServerException e) {
			// On failure, rows drops to 0 and the bean's error code and message are passed on.
			res.action = "getStatusOfObject("+sessionID+")";
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getMessage();
			res.rows = 0;
		}
		return res;
	}	
}
