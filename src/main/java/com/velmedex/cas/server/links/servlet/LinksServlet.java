/*
 * Answers GET with the links.jsp page and POST with an HTML table. The table echoes the submitted
 * parameters, logs in through the injected connection bean, and lists whiteboard links for
 * nineteen child sessions followed by the main session. Each link carries the session id,
 * document, user, locale and path flag Base64-encoded in the URL fragment, plus the role unless it
 * is null or "all". Rows are built with the three static table helpers, always called in start,
 * column, close order. A ServerException from the login block becomes a red error row, and the
 * table is closed either way.
 */
package com.velmedex.cas.server.links.servlet;

import com.velmedex.server.ejb.connection.ConnectionLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * \class LinksServlet
 * \brief This servlet class creates a list of links to start the whiteboard
 * 
 * query : http://server:port/CometServer/linksServlet
 * 
 * parameters:
 * 
 * ?username=[exampleUser]
 * &password=[examplePassword]
 * &db=[exampleDatabase]
 * &lang=[en]
 * &role=[all|prepress|production]
 * &document=[whiteboard],[asset],[printproduct]
 * &documentpath=[yes|no]
 * 
 */
@WebServlet("/linksServlet")
public class  LinksServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@EJB
	private ConnectionLocal connection;
	
	/**
	 * Returns the User-Agent header, with "unknown" given to CASUtils.ifnull as the fallback; the
	 * value is stored on the new session as its browser id.
	 */
	protected String getBrowserType(HttpServletRequest request) {
	    return CASUtils.ifnull(request.getHeader("user-agent"),"unknown");
	}
	
	/**
	 * GET only shows the links.jsp page; the link list itself is produced by doPost.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		getServletContext().getRequestDispatcher("/WEB-INF/pages/links.jsp").forward(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		//user and password
		String userName = request.getParameter("username");
		String password = request.getParameter("password");
		//database
		String db = request.getParameter("db");
		//localization
		String lang = request.getParameter("lang");
		//role (prepress or production)
		String role = request.getParameter("role");
		//document path
		String document = request.getParameter("document");
		//document path ['yes','no']
		String documentpath = CASUtils.ifnull(request.getParameter("documentpath"),"no");
		
		// The content type is set before getWriter, because the writer's encoding is fixed once it
		// is obtained.
		response.setContentType("text/html");
		PrintWriter writer = response.getWriter();
		writer.write("<h2> priint::whiteboard Links </h2>");
		writer.write("<br/>");
		
		writer.write("<table>");
		
		startTableRow(writer);
		addTableColumn(writer,"username","blue",true);
		addTableColumn(writer,escapeHtml(userName),null,false);
		closeTableRow(writer);
		
		startTableRow(writer);
		addTableColumn(writer,"password","blue",true);
		// The password itself is not echoed, only its MD5 digest; a null password is hashed as an
		// empty string, and getBytes uses the platform default charset.
		addTableColumn(writer,CASUtils.calculateMD5(CASUtils.ifnull(password, "").getBytes()),null,false);
		closeTableRow(writer);
		
		startTableRow(writer);
		addTableColumn(writer,"db","blue",true);
		addTableColumn(writer,escapeHtml(db),null,false);
		closeTableRow(writer);
		
		startTableRow(writer);
		addTableColumn(writer,"lang","blue",true);
		addTableColumn(writer,escapeHtml(lang),null,false);
		closeTableRow(writer);
		
		startTableRow(writer);
		addTableColumn(writer,"role","blue",true);
		addTableColumn(writer,escapeHtml(role),null,false);
		closeTableRow(writer);
		
		startTableRow(writer);
		addTableColumn(writer,"document","blue",true);
		addTableColumn(writer,escapeHtml(document),null,false);		
		closeTableRow(writer);
		
		startTableRow(writer);
		addTableColumn(writer,"documentpath","blue",true);
		addTableColumn(writer,escapeHtml(documentpath),null,false);
		closeTableRow(writer);
		
		// Login, child session creation and link output share one ServerException handler. A
		// failure partway through the loop keeps the rows already written and appends the error
		// row after them.
		try {
			
			// login 2 priint::server
			SessionInfo session = connection.login(userName, password,"", "", db, "", lang, 3, false,"");
		
			// A null session writes no session rows and no error row, so the page ends after the
			// parameter rows.
			if(session!=null) {
				// set additional values (IP and Browser information)
				session.setClientIP(request.getRemoteAddr());
				session.setBrowserID(getBrowserType(request));

				startTableRow(writer);
				addTableColumn(writer,"</br>Sessions","black",true);
				addTableColumn(writer,"  ",null,false);
				closeTableRow(writer);
			
				// Links point at the local address and port the request arrived on, not at the
				// host name the client used.
				String server = request.getLocalAddr()+":"+request.getLocalPort();
			
				// Creates nineteen child sessions from the main session, each with its own link
				// row and a gray row showing its raw session id; for example, i=0 is labelled
				// "child session 1".
				for(int i = 0; i<19;i++) {
					SessionInfo childSession = session.getNewChildSession();
					// linking to whiteboard
					String link = "http://"+server+"/PublicationsGUI/#sessionid="+CASUtils.getBase64Encoded(childSession.getSessionid())+"&documentid="+CASUtils.getBase64Encoded(document)+"&user="+CASUtils.getBase64Encoded(userName)+"&locale="+CASUtils.getBase64Encoded(lang)+"&ispath="+CASUtils.getBase64Encoded(documentpath);
	
					// A null role, or "all" in any letter case, leaves out the rolename parameter.
					if(role != null && !role.equalsIgnoreCase("all")) {
						link = link+"&rolename="+CASUtils.getBase64Encoded(role);
					}
					
					startTableRow(writer);
					addTableColumn(writer,"child session "+(i+1),"blue",true);
					addTableColumn(writer,"<i>"+link+"</i>","green",false);
					closeTableRow(writer);
					
					startTableRow(writer);
					addTableColumn(writer,"decoded sessionId: ","gray",true);
					addTableColumn(writer,childSession.getSessionid(),"gray",false);
					closeTableRow(writer);
				}
				
				// linking to whiteboard
				String link = "http://"+server+"/PublicationsGUI/#sessionid="+CASUtils.getBase64Encoded(session.getSessionid())+"&documentid="+CASUtils.getBase64Encoded(document)+"&user="+CASUtils.getBase64Encoded(userName)+"&locale="+CASUtils.getBase64Encoded(lang)+"&ispath="+CASUtils.getBase64Encoded(documentpath);
	
				if(role != null && !role.equalsIgnoreCase("all")) {
					link = link+"&rolename="+CASUtils.getBase64Encoded(role);
				}
				
				// The main session's link, built the same way as the child links, is written last,
				// after all child rows.
				startTableRow(writer);
				addTableColumn(writer,"main session","blue",true);
				addTableColumn(writer,"<i>"+link+"</i>","green",false);
				closeTableRow(writer);
			}
		} catch (ServerException e) {
			// The error label is the only label cell written without bold; the exception message
			// is escaped because it may contain markup characters.
			startTableRow(writer);
			addTableColumn(writer,"error","red",false);
			addTableColumn(writer,escapeHtml(e.getLocalizedMessage()),"red",false);
			closeTableRow(writer);
		}
		
		writer.write("</table>");
		writer.close();
	}

	private static void startTableRow(PrintWriter writer) {
		writer.write("<tr>");
	}
	
	private static void closeTableRow(PrintWriter writer) {
		writer.write("</tr>");
	}
	
	/**
	 * A null color falls back to black, and every cell is padded with four non-breaking spaces.
	 * The value is written as given, so callers must escape request text themselves.
	 */
	private static void addTableColumn(PrintWriter writer, String value, String fontColor, boolean bold) {
		if(fontColor == null) fontColor = "black";
		if(bold)
			writer.write("<td><b><font color=\""+fontColor+"\"> "+value+"&nbsp;&nbsp;&nbsp;&nbsp;</b></td>");
		else
			writer.write("<td><font color=\""+fontColor+"\"> "+value+"&nbsp;&nbsp;&nbsp;&nbsp;</td>");
	}
	
	// escapes request-supplied text before it is written into the HTML page
	private static String escapeHtml(String value) {
		// A null value passes through, and string concatenation in addTableColumn then prints it
		// as "null". The ampersand is replaced first so the entities added by the later
		// replacements are not escaped a second time.
		if(value == null) return null;
		return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}

}
