/*
 * Dispatches GET requests to enterprise beans by an operation name and writes each reply back as
 * XML or text. doGet reads the optional base64 flag, decodes the operation name and maps it onto
 * the operations enum. Its switch either calls the injected beans directly or goes through private
 * helpers that turn a ServerException into the error code and message of a Result. A Result is
 * serialized with toXML and sent gzip-compressed when the client accepts it. The info operations
 * only replace the preset error string, which is then printed as plain text.
 */
package com.velmedex.cas.server.todos.servlet;

import com.velmedex.cas.server.CometServer;
import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.importmodule.framework.result.CometContainerResult;
import com.velmedex.server.ejb.connection.ConnectionLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.todos.ToDoLocal;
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
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToDo extends HttpServlet implements Servlet {

	private static final Logger LOGGER = LoggerFactory.getLogger(ToDo.class);
	
	private static final long serialVersionUID = 9169530521406105287L;

	@EJB private ToDoLocal todos;
	@EJB private ConnectionLocal connection;
	@EJB private CometServer cometServer;
	
	/**
	 * Returns v only when s is null, so an empty string passes through unchanged; ifnull(null,
	 * "default") gives "default".
	 */
	private static String ifnull(String s, String v){
		if (s==null) return v;
		else return s;
	}
	
	/**
	 * Constant names are the wire names: doGet resolves them with valueOf, which matches exactly
	 * and case-sensitively, so renaming a constant changes what clients must send.
	 */
	enum operations {
		login, 
		logoutSession, 
		getMenu,
		getRessourcesAsList,
		getRessourcesAsTree,
		hello,
		execDMLSQL,
		getSQLResultsAsXML,
		getComponentName, getVersion, getSerialNumber, getProvider, getID, getInfoString, getBeanInfo,
		getPublicationTypes, publicationInsertUpdate, documentInsertUpdate, pageInsertUpdate, 
		publicationTypeInsertUpdate,
		getPageNotes, pageNotesInsertUpdate, deletePageNote, changePageNotePosition, changePageNoteWindowPosition,
		getMasterDocumentsList,
		addProject,
		getProject;
	};
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Decoding is on by default and only the exact value "no" turns it off; "No" or "false"
		// still decode every parameter.
		boolean decode = true;
		if (request.getParameter("base64")!=null && request.getParameter("base64").equals("no")) decode = false;
		String operationName = CASUtils.getBase64Decoded(request.getParameter("operationName"), decode);
		// The reply is preset to this error text, which echoes the name, flag, client host,
		// address and URL; it is sent unless a branch below replaces it.
		String result = "Error!!! Unknown operation ["+operationName+", base64="+request.getParameter("base64")+"] from "+request.getRemoteHost()+" host (address: "+request.getRemoteAddr()+")\n"+request.getRequestURL();
		Result res = null;
		// With no operationName, res stays null and the error text is printed as plain text at the
		// end.
		if(operationName != null){
			operations operation = null;
			try {
				// An unknown name makes valueOf throw, so res becomes the error Result with code
				// -1 and operation stays null, which skips the switch.
				operation = operations.valueOf(operationName);
			} catch (IllegalArgumentException e) {
				// unknown operation name
				res = new Result(result, -1);
			}
			if (operation != null)
			switch (operation){
				// The null res passed to these helpers is only a starting value; each helper
				// creates or receives its own Result.
				case login : res = login(request, decode, res); break;
				case logoutSession : res = logoutSession(request, decode); break;
				case getMenu : res = cometServer.getMenu(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("moduleName"), decode), "")); break;
				case getRessourcesAsList : res = todos.getRessourcesAsList(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode)); break;
				case getRessourcesAsTree : res = todos.getRessourcesAsTree(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode)); break;
				case hello : res = todos.hello(CASUtils.getBase64Decoded(request.getParameter("hellomsg"), decode)); break;
				case execDMLSQL : res = cometServer.execDMLSQL(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("sql"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("operationType"), decode),"")); break;
				case getSQLResultsAsXML : res = cometServer.getSQLResultsAsXML(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("sql"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("operationType"), decode), "")); break;
				// These cases assign the string result and leave res null, so their reply goes out
				// through the plain-text path without the XML content type or the no-cache
				// headers.
				case getComponentName : result = todos.getComponentName(); break;
				case getVersion : 		result = "1.0.1131"; break;
				case getSerialNumber : 	result = todos.getSerialNumber(); break;
				case getProvider : 		result = todos.getProvider(); break;
				case getID : 			result = todos.getID(); break;
				case getInfoString : 	result = todos.getInfoString(); break;
				case getBeanInfo : 		result = todos.getBeanInfo(); break;
				case getPublicationTypes : 			res = getPublicationTypes(request, decode, res); break;
				case publicationInsertUpdate : 		res = publicationInsertUpdate(request, decode, res); break;
				case documentInsertUpdate : 		res = documentInsertUpdate(request, decode, res); break;
				case pageInsertUpdate : 			res = pageInsertUpdate(request, decode, res); break;
				case publicationTypeInsertUpdate :	res = todos.publicationTypeInsertUpdate(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode), CASUtils.getBase64Decoded(request.getParameter("label"), decode), CASUtils.getBase64Decoded(request.getParameter("keynameOfEntity"), decode)); break;
				case getPageNotes : 				res = todos.getPageNotes(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("pageId"), decode)); break;
				case pageNotesInsertUpdate : 		res = todos.pageNotesInsertUpdate(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode), CASUtils.getBase64Decoded(request.getParameter("txt"), decode), CASUtils.getBase64Decoded(request.getParameter("posx"), decode), CASUtils.getBase64Decoded(request.getParameter("posy"), decode), CASUtils.getBase64Decoded(request.getParameter("pageId"), decode)); break;
				case deletePageNote : 				res = todos.deletePageNote(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode)); break;
				case changePageNotePosition : 		res = todos.changePageNotePosition(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode), CASUtils.getBase64Decoded(request.getParameter("posx"), decode), CASUtils.getBase64Decoded(request.getParameter("posy"), decode)); break;
				case changePageNoteWindowPosition : res = todos.changePageNoteWindowPosition(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode), CASUtils.getBase64Decoded(request.getParameter("posx"), decode), CASUtils.getBase64Decoded(request.getParameter("posy"), decode), CASUtils.getBase64Decoded(request.getParameter("width"), decode), CASUtils.getBase64Decoded(request.getParameter("height"), decode), CASUtils.getBase64Decoded(request.getParameter("visible"), decode)); break;
				case getMasterDocumentsList : 		res = todos.getMasterDocumentsList(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode)); break;
				case addProject : 					res = todos.addProject(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("name"), decode)); break;
				case getProject :					res = getProject(request, decode, res); break;
					
				// Every enum constant has its own case, so this branch handles only constants
				// added later without one.
				default: res = new Result(result, -1);
			}
		}
		// Only the Result path sets the XML content type and cache headers; all three header lines
		// together tell clients and proxies not to reuse the reply.
		if(res!=null){
			response.setContentType( "Application/xml; charset=UTF-8" );
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma","no-cache");
			response.setDateHeader ("Expires", 0);
			result = res.toXML();
			// The check is a substring match, so a header such as "gzip, deflate" selects
			// compression.
			String encoding=request.getHeader("Accept-Encoding");
			if (encoding!=null && encoding.indexOf("gzip") >= 0) { 
				response.setHeader("Content-Encoding", "gzip");
				OutputStream o= response.getOutputStream();
				GZIPOutputStream gz=new GZIPOutputStream(o);
				// Encoding the bytes as UTF-8 matches the charset declared in the content type.
				gz.write(result.getBytes(StandardCharsets.UTF_8));
				// Closing the gzip stream writes its trailer; the data must be finished this way
				// before the underlying stream is closed.
				gz.close();
				o.close();
			} else {
				PrintWriter out = response.getWriter();
				out.println(result);
				out.flush(); //Empty buffer...
				out.close();
			}
		}
		// Reached when operationName was null or an info operation ran; the text is written
		// through the writer without setting a content type here.
		if (res == null) response.getWriter().println(result);
	}
	
	/**
	 * Wraps each project's XML in one projects element, joined in array order; two projects A and
	 * B give "<projects>" + A.toXML() + B.toXML() + "</projects>". A missing id is sent as "0".
	 * The Result is created before the bean call, so the catch block can always fill in the error
	 * code and message. If the tree is null, xmlresult keeps whatever value a new Result has.
	 */
	private Result getProject(HttpServletRequest request, boolean decode, Result res) {
		try {
			res = new Result();
			CometContainerResult[] projects = todos.getProjectTree(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), "0"));
			if(projects!=null){
				int index = 0;
				res.xmlresult = "<projects>";
				while(index<projects.length) res.xmlresult += projects[index++].toXML();
				res.xmlresult += "</projects>";
			}
		} catch (ServerException e) {
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();
		}
		return res;
	}
	
	/**
	 * Fills missing panelStatmentID and parentID with "" and a missing spreadID with "0"; other
	 * parameters go to the bean as decoded.
	 */
	private Result pageInsertUpdate(HttpServletRequest request, boolean decode, Result res) {
		try {
			res = todos.pageInsertUpdate(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode), CASUtils.getBase64Decoded(request.getParameter("label"), decode), CASUtils.getBase64Decoded(request.getParameter("documentID"), decode), CASUtils.getBase64Decoded(request.getParameter("sort"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatmentID"), decode),""), CASUtils.getBase64Decoded(request.getParameter("deleted"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("parentID"), decode),""), ifnull(CASUtils.getBase64Decoded(request.getParameter("spreadID"), decode),"0"));
		} catch (ServerException e) {
			LOGGER.error("ServerException caught", e);
			// When the bean throws, the assignment above never happens and res is still the null
			// passed from doGet, so a fresh Result is needed to carry the error.
			if (res==null) res = new Result();
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();
		}
		return res;
	}

	/**
	 * Same pattern as pageInsertUpdate, with panelStatmentID and parentID defaulting to "" and no
	 * spread parameter.
	 */
	private Result documentInsertUpdate(HttpServletRequest request, boolean decode, Result res) {
		try {
			res = todos.documentInsertUpdate(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode), CASUtils.getBase64Decoded(request.getParameter("label"), decode), CASUtils.getBase64Decoded(request.getParameter("handlingKey"), decode), CASUtils.getBase64Decoded(request.getParameter("sort"), decode), CASUtils.getBase64Decoded(request.getParameter("description"), decode), CASUtils.getBase64Decoded(request.getParameter("publicationID"), decode), CASUtils.getBase64Decoded(request.getParameter("active"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatmentID"), decode),""), CASUtils.getBase64Decoded(request.getParameter("deleted"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("parentID"), decode),""));
		} catch (ServerException e) {
			LOGGER.error("ServerException caught", e);
			// res is still the null from doGet here, because the bean call threw before returning.
			if (res==null) res = new Result();
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();
		}
		return res;
	}

	/**
	 * Same pattern again for publications: panelStatmentID and parentID default to "", and
	 * projectID, publicationType and publicationID go through as decoded.
	 */
	private Result publicationInsertUpdate(HttpServletRequest request, boolean decode, Result res) {
		try {
			res = todos.publicationInsertUpdate(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode), CASUtils.getBase64Decoded(request.getParameter("label"), decode), CASUtils.getBase64Decoded(request.getParameter("publicationType"), decode), CASUtils.getBase64Decoded(request.getParameter("projectID"), decode), CASUtils.getBase64Decoded(request.getParameter("publicationID"), decode), CASUtils.getBase64Decoded(request.getParameter("sort"), decode), CASUtils.getBase64Decoded(request.getParameter("active"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatmentID"), decode),""), CASUtils.getBase64Decoded(request.getParameter("description"), decode), CASUtils.getBase64Decoded(request.getParameter("deleted"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("parentID"), decode),""));
		} catch (ServerException e) {
			LOGGER.error("ServerException caught", e);
			// A new Result is made here because the failed call left res null.
			if (res==null) res = new Result();
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();
		}
		return res;
	}

	/**
	 * Passes only the decoded session id; on failure the error is put into a new Result, since the
	 * failed call left res null.
	 */
	private Result getPublicationTypes(HttpServletRequest request, boolean decode, Result res) {
		try {
			res = todos.getPublicationTypes(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode));
		} catch (ServerException e) {
			if (res==null) res = new Result();
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();
		}
		return res;
	}

	/**
	 * A successful logout returns an empty new Result; a ServerException only sets its code and
	 * message.
	 */
	private Result logoutSession(HttpServletRequest request, boolean decode) {
		Result res = new Result();
		try {
			connection.logout(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode));
		} catch (ServerException e) {
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();
		}
		return res;
	}

	/**
	 * Builds the login call with defaults: customerID and role fall back to "default", the data
	 * set comes from db, then dataSetName, then "", and workspaceName and language fall back to
	 * "". The last three arguments are fixed for every request. The Result exists before the call,
	 * so errors always have somewhere to go.
	 */
	private Result login(HttpServletRequest request, boolean decode, Result res) {
		try {
			res = new Result();
			SessionInfo si = connection.login(CASUtils.getBase64Decoded(request.getParameter("user"), decode), CASUtils.getBase64Decoded(request.getParameter("password"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("customerID"), decode),"default"), ifnull(CASUtils.getBase64Decoded(request.getParameter("role"), decode),"default"), ifnull(ifnull(CASUtils.getBase64Decoded(request.getParameter("db"), decode), CASUtils.getBase64Decoded(request.getParameter("dataSetName"), decode)), ""), ifnull(CASUtils.getBase64Decoded(request.getParameter("workspaceName"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("language"), decode), ""), 3, false, "");
			// Copies the session id returned by the connection bean into the reply; clients send
			// it back as the sessionID parameter on later operations.
			res.sessionID = si.getSessionid();
		} catch (ServerException e) {
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();
		}
		return res;
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

}
