/*
 * Handles a GET request by verifying the caller's session, creating a child session, and marking
 * both sessions with the requested document ID. It then looks up that document's file name and
 * redirects to the publications GUI. The redirect URL carries each value Base64-encoded, and the
 * response is sent with no-cache headers. If any step in that chain throws a ServerException, no
 * redirect is sent; printError writes a small HTML page instead, with the message made safe by
 * escapeHtml.
 */
package com.velmedex.cas.server.whiteboard.servlet;

import com.velmedex.server.ejb.connection.ConnectionLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentInfo;
import com.velmedex.server.ejb.repository.RepositoryLocal;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Whiteboard servlet: verifies the session, creates a child session and redirects to the publications GUI
 * with the Base64-encoded whiteboard parameters.
 */
@WebServlet("/Whiteboard")
public class Whiteboard extends HttpServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(Whiteboard.class);
  
  private static final long serialVersionUID = 1L;
       
  @EJB
  private ConnectionLocal connectionLocal;
  
  @EJB
  private RepositoryLocal repository;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	  // Each request parameter is read through CASUtils.ifnull with an empty-string fallback
	  // before being encoded into the redirect URL.
	  String sessionID  = CASUtils.ifnull(request.getParameter("sessionID"), "");
	  String dataset    = CASUtils.ifnull(request.getParameter("dataset"), "");
    String documentID = CASUtils.ifnull(request.getParameter("documentID"), "");
    String spreadID   = CASUtils.ifnull(request.getParameter("spreadID"), "");
    String width      = CASUtils.ifnull(request.getParameter("width"), "");
    String height     = CASUtils.ifnull(request.getParameter("height"), "");
    String locale     = CASUtils.ifnull(request.getParameter("locale"), "");    
    
    LOGGER.info("\n\nWhiteboard URL:\n" + request.getRequestURL());
    List<String> names = Collections.list(request.getParameterNames());
    
    Map<String, String> sessionParams = new HashMap<String, String>();
    String allDebug = "";
    String sessionDebug = "";
    // Parameters prefixed "session." are stored without that prefix. p is the first dot, so
    // "session.theme" becomes key "theme" and "session.a.b" becomes "a.b".
    for (String name : names) {
      allDebug = allDebug + "\n\t" + name + ": " + request.getParameter(name);
      if(name.startsWith("session.")) {
        int p = name.indexOf(".");
        sessionDebug = sessionDebug + "\n\t" + name.substring(p+1) + ": " + request.getParameter(name);
        sessionParams.put(name.substring(p+1), request.getParameter(name));
      }
    }
    
    
    // Values are placed after '#' as a URL fragment, which browsers do not send back to the
    // server.
    String url = "/PublicationsGUI/#";
    
    SessionInfo session = null;
    try {
      // A ServerException from any call in this block skips the redirect and goes to the catch
      // below.
      session = connectionLocal.verifySession(sessionID, dataset, 3);
      SessionInfo childSession = session.getNewChildSession(); 
      // The parent and child sessions both record the same document ID.
      session.setWhiteboardDocumentID(documentID);
      childSession.setWhiteboardDocumentID(documentID);
      DocumentInfo info = repository.getDocumentInfo(sessionID, documentID);
      // File.getName keeps only the last path segment, so "/data/docs/plan.pdf" becomes
      // "plan.pdf".
      String documentName = new File(info.getFilename()).getName(); 
      // sessionid is the child session's ID, while user is the login of the verified parent
      // session.
      url = url + "sessionid=" + CASUtils.getBase64Encoded(childSession.getSessionid()) 
          + "&documentid=" + CASUtils.getBase64Encoded(documentID) 
          + "&locale=" + CASUtils.getBase64Encoded(locale) 
          + "&width=" + CASUtils.getBase64Encoded(width) 
          + "&height=" + CASUtils.getBase64Encoded(height) 
          + "&spreadid=" + CASUtils.getBase64Encoded(spreadID) 
          + "&user=" + CASUtils.getBase64Encoded(session.getLogin()) 
          + "&documentName=" + CASUtils.getBase64Encoded(documentName); 
      
      
      // The encoded child session ID is replaced with "***" before the URL is logged.
      LOGGER.info("WhiteboardServlet URL: \n\n\n\"" + url.replace(CASUtils.getBase64Encoded(childSession.getSessionid()), "***") + "\"\n\n\n");
    
      // These headers ask browsers and proxies not to cache the redirect; Expires is set to a past
      // date.
      response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
      response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
      response.addHeader("Cache-Control", "post-check=0, pre-check=0");
      response.setHeader("Pragma", "no-cache");
      // sendRedirect also sets Location and a redirect status, so the explicit header is written
      // twice with the same value.
      response.setHeader("Location", url);
      response.sendRedirect(url);
    } catch (ServerException e) {
      e.printStackTrace();
      LOGGER.info("WhiteboardServlet Exception: \n\n\n\"" + e + "\"\n\n\n");
      // The plain message, not the full exception text, is shown to the user.
      printError(response, e.getPlainMessage());

    }

          
    
  }

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	  
	}
	
	
	/**
	 * The HTML is converted to bytes with getBytes(), which uses the platform default charset.
	 */
	protected void printError(HttpServletResponse response, String message) {
	  try {
    	OutputStream out = response.getOutputStream();
  	  // The escaped text is used in both the page title and the body paragraph.
  	  String text = escapeHtml(message);
  	  String html = "<html><head><title>" + text + "</title>" +
  	      "<style type=\"text/css\"> p,ul,li { font-family:Arial,Helvetica sans-serif;size:1.5em; }</style></head><body>" +
      	  "<p align=\"center\">" + text  + "</p></body></html>";
      out.write(html.getBytes());
  	} catch (IOException e) {

  	}
	}

	private static String escapeHtml(String value) {
	  // String.valueOf turns a null message into the text "null", so the loop always has a string
	  // to scan.
	  String s = String.valueOf(value);
	  StringBuilder sb = new StringBuilder(s.length());
	  for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // Five HTML-special characters are replaced with entities and all others are copied
	    // unchanged; for example, "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	    switch (c) {
	      case '&': sb.append("&amp;"); break;
	      case '<': sb.append("&lt;"); break;
	      case '>': sb.append("&gt;"); break;
	      case '"': sb.append("&quot;"); break;
	      case '\'': sb.append("&#39;"); break;
	      default: sb.append(c);
	    }
	  }
	  return sb.toString();
	}
	

}
