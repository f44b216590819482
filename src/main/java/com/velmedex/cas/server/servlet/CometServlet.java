/*
 * Serves a diagnostic HTML page on GET and provides helpers that subclasses can use to write
 * plain-text or HTML replies and to keep execution statistics. A GET goes through
 * showServlettInfo, which sets the no-cache headers and page frame. getInDesignServerInstanceInfo
 * then renders one table row per instance from the injected proxy, with opened-document counts
 * taken from the repository, and getSystemProperties appends a fixed set of JVM and container
 * properties. getInDesignInstanceStatus reduces the same instance list to one of the INSTANCE_*
 * codes. The counters updated by setStats are plain instance fields, shared by every request this
 * servlet instance handles.
 */
package com.velmedex.cas.server.servlet;

import com.velmedex.cas.server.Constants;
import com.velmedex.server.ejb.document.DocumentInfo;
import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;
import com.velmedex.server.ejb.indesignserver.InDesignServerInstanceInfo;
import com.velmedex.server.ejb.indesignserver.proxy.InDesignServerPoolLocal;
import com.velmedex.server.ejb.indesignserver.proxy.InDesignServerProxyLocal;
import com.velmedex.server.ejb.indesignserver.statistics.InDesignServerStatistics;
import com.velmedex.server.ejb.indesignserver.statistics.InstanceUsageInfo;
import com.velmedex.server.ejb.repository.RepositoryLocal;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/CometServlet") 
public class CometServlet extends HttpServlet {
  private static final Logger LOGGER=LoggerFactory.getLogger(CometServlet.class);
  private static final long serialVersionUID = -9165004223054604254L;
  
	
	/**
	 * Container-injected references: proxy supplies the instance list and its initialized state,
	 * repository supplies the opened documents, and indesignServerPool is only printed when the
	 * proxy is unusable.
	 */
	@EJB private InDesignServerProxyLocal proxy;
	@EJB private RepositoryLocal repository;
	@EJB private InDesignServerPoolLocal indesignServerPool;

	/**
	 * Running statistics kept by setStats; minExecTime and maxExecTime use -1 to mean no sample
	 * has been recorded yet.
	 */
	protected long execCounter=0;
	protected long errorCounter=0;
	protected long minExecTime=-1;
	protected long maxExecTime=-1;
	protected long lastExecTime=0;
	protected long sum=0;
	
	protected boolean errorOccured=false;
	

	/**
	 * updates the execution statistics
	 * @param execTime
	 * @param errorOccured
	 */
	protected final void setStats(long execTime, boolean errorOccured) {
		// Every call is counted, failed ones included, so execCounter minus errorCounter is the
		// number of samples that went into sum.
		execCounter++;
		if (errorOccured) errorCounter++;
		
		long exec = execTime;
		// The first sample replaces the -1 sentinel, and failed calls still update min, max and
		// last. Example: calls of 40 ok, 100 failed and 60 ok leave min 40, max 100, last 60, sum
		// 100, execCounter 3 and errorCounter 1.
		if (minExecTime==-1) minExecTime=exec;
		else minExecTime=Math.min(minExecTime, exec);
		
		if (maxExecTime==-1) maxExecTime=exec;
		else maxExecTime=Math.max(maxExecTime, exec);
		
		// Only successful runs are summed, so their average is sum divided by (execCounter -
		// errorCounter).
		if (!errorOccured) sum+=exec;
		lastExecTime=exec;
	}
	

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public CometServlet() {
		super();
	}

	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Every GET, whatever its path or parameters, renders the info page with this fixed title.
		this.showServlettInfo(request, response, "priint:info");
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	
	/**
	 * get browser type (user agent)
	 * @param request
	 * @return String
	 */
	protected String getBrowserType(HttpServletRequest request) {
		// The header lookup yields null when no User-Agent is sent, and CASUtils.ifnull is given
		// "unknown" as the alternative.
		return CASUtils.ifnull(request.getHeader("user-agent"), "unknown");
	}

	
	/**
	 * escapes the HTML special characters of a value
	 * @param value Object
	 * @return String
	 */
	private static String escapeHtml(Object value) {
		// String.valueOf turns null into the text "null" instead of throwing. The ampersand must
		// be replaced first; replacing it later would re-escape the entities just inserted, so "<"
		// would end up as "&amp;lt;".
		String s = String.valueOf(value);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	
	/**
	 * writes the servlet info page
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param title String
	 */
	protected void showServlettInfo(HttpServletRequest request, HttpServletResponse response, String title) throws IOException {
		// The writer is obtained before setContentType; under the Servlet API, a content type set
		// after getWriter no longer changes that writer's character encoding.
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		response.setHeader("Cache-Control","no-cache");
		response.setHeader("Pragma","no-cache");
		// Expires of 0, together with the two no-cache headers, makes clients refetch the page so
		// the statistics shown are current.
		response.setDateHeader ("Expires", 0);

		out.println("<html>");
		out.println("<head>");
		out.println("<title>"+title+"</title>");
		out.println("<link rel=\"shortcut icon\" href=\"favicon.ico\" type=\"image/x-icon\" />");
		out.println("</head>");
		out.println("<b>Info Servlet&nbsp;(V"+Constants.RELEASE+")</b>&nbsp;</br>");
		// The displayed URL is built from the local address and port the request arrived on, not
		// from the Host header.
		out.println("<i>http://"+request.getLocalAddr()+":"+request.getLocalPort()+"/CometServer/info</i></br></br>");
		// Client-supplied values pass through escapeHtml before being written.
		out.println("Request URL: " + escapeHtml(request.getRequestURL()) + "</br></br>");
		out.println("<i>Request from "+escapeHtml(request.getRemoteHost())+" host, address: "+escapeHtml(request.getRemoteAddr())+"</i></br>");
		out.println("<i>browser=" + escapeHtml(getBrowserType(request)) + "</i></br>");
		out.println(new Date() + "</br></br>");
		// Links to the Publications path with operationName=cleanCache and base64=no, using the
		// same local address and port.
		out.println("<b><a href=\"http://"+request.getLocalAddr()+":"+request.getLocalPort()+"/CometServer/Publications?operationName=cleanCache&base64=no\">Clean Cache</a></b></br></br></br>");
		this.getInDesignServerInstanceInfo(out);
		out.println("</br></br><b>System&nbsp;Properties:</b>&nbsp;</br>");
		this.getSystemProperties(out);
		out.println("</html>");
		out.flush();
		// Closing the writer commits the response, so nothing may be written after this method
		// returns.
		out.close();
	}


	
	/**
	 * dumps a selection of system properties as a table
	 * @param out
	 */
	private void getSystemProperties(PrintWriter out) {
		Properties properties = System.getProperties();
		// A fixed list of keys in display order; add a key here to show another property.
		Vector<String> keys = new Vector<String>();
		keys.add("os.name");
		keys.add("os.version");
		keys.add("sun.os.patch.level");
		keys.add("os.arch");
		keys.add("java.vendor");
		keys.add("java.vm.name");
		keys.add("java.vm.specification.vendor");
		keys.add("java.vm.specification.version");
		keys.add("java.runtime.version");
		keys.add("user.timezone");
		keys.add("java.specification.name");
		keys.add("java.home");
		keys.add("java.vm.info");
		keys.add("java.vm.version");
		keys.add("java.runtime.name");
		keys.add("java.awt.headless");
		keys.add("glassfish.version");
		keys.add("GlassFish_Platform");
		keys.add("com.sun.aas.instanceRoot");
		keys.add("com.sun.aas.hostName");
		keys.add("com.sun.aas.instanceName");
		keys.add("com.sun.aas.domainsRoot");
		
		out.println("<table BORDER=1 CELLPADDING=1 CELLSPACING=1 RULES=ROWS FRAME=HSIDES>\n");
		out.println("<tr><th width=\"200\"><FONT COLOR=\"003366\"><b>property</b></FONT></th><th width=\"200\"><FONT COLOR=\"003366\"><b>value</b></FONT></th></tr>\n");
		Enumeration<String> e = keys.elements();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			// A key the JVM does not define prints as "null", because getProperty returns null and
			// string concatenation renders it that way.
			if (key!=null) 	out.print("<tr><td align=\"left\"><b>"+key+"</b></td><td align=\"left\">"+properties.getProperty(key)+"</td></tr>");
		}
		out.println("</table></br>\n");
	}

	

	/**
	 * Checks run in this order: a missing or uninitialized proxy gives INSTANCE_NOT_INITIALIZED, a
	 * null or empty list gives INSTANCE_NOT_AVAILABLE, the first running instance gives
	 * INSTANCE_AVAILABLE, and a ServerException gives INSTANCE_ERROR.
	 */
	public int getInDesignInstanceStatus() {
	   // The condition reduces to proxy being null or not initialized; the null test comes first,
	   // so initialized() is never called on null.
	   if ((proxy!=null&&!proxy.initialized())||proxy==null) return INSTANCE_NOT_INITIALIZED;
	   
		InDesignServerInstance[] list = null;
		try {
			list = proxy.getAllInDesignServerInstances();
			if (list==null||list.length==0) return INSTANCE_NOT_AVAILABLE;
			
			for (int i=0; i<list.length; i++) {
				InDesignServerInstance inst = list[i];
				if (inst!=null) {
					InDesignServerInstance.InDesignServerInstanceStatus status = inst.getStatus();
					// Returns at the first running instance. Null entries are skipped, so a list
					// holding only nulls or stopped instances falls through to
					// INSTANCE_NOT_AVAILABLE.
					if (status.isRunning()) return INSTANCE_AVAILABLE;
				}
			}
		} catch (ServerException e) {
			// The stack trace goes to standard error, not to LOGGER.
			e.printStackTrace();
			return INSTANCE_ERROR;
		}
	
		return INSTANCE_NOT_AVAILABLE;
	}
	
	
	/**
	 * dumps indesign server instance status information
	 * @param out
	 */
	protected void getInDesignServerInstanceInfo(PrintWriter out) {
		// The whole body sits in one try, so any exception, including a runtime one from a single
		// instance, ends the table early and writes the stack trace into the page instead of
		// failing the request.
		try {
		if (proxy!=null&&proxy.initialized()) {
			out.println("<b>Indesign Server Instance(s):</b></br>\n");
			InDesignServerInstance[] list = proxy.getAllInDesignServerInstances();
			
			out.println("<table BORDER=1 CELLPADDING=1 CELLSPACING=1 RULES=ROWS FRAME=HSIDES>\n");
			out.println("<tr>" +
					"<th width=\"30\"><FONT COLOR=\"003366\"><b>no</b></FONT></th>" +
					"<th width=\"110\"><FONT COLOR=\"003366\"><b>name</b></FONT></th>" +
					"<th width=\"120\"><FONT COLOR=\"003366\"><b>endpoint</b></FONT></th>" +
					"<th width=\"90\"><FONT COLOR=\"003366\"><b>type</b></FONT></th>" +
					"<th width=\"90\"><FONT COLOR=\"003366\"><b>status</b></FONT></th>" +
					"<th width=\"50\"><FONT COLOR=\"003366\"><b>busy</b></FONT></th>" +
					"<th width=\"80\"><FONT COLOR=\"003366\"><b>uptime</b></FONT></th>" +					
					"<th width=\"80\"><FONT COLOR=\"003366\"><b>idletime</b></FONT></th>" +
					"<th width=\"80\"><FONT COLOR=\"003366\"><b>proctime</b></FONT></th>" +
					"<th width=\"80\"><FONT COLOR=\"003366\"><b>load ratio</b></FONT></th>" +
					"<th width=\"80\"><FONT COLOR=\"003366\"><b>requests</b></FONT></th>" +
					"<th width=\"100\"><FONT COLOR=\"003366\"><b>server id</b></FONT></th>" +	
					"<th width=\"100\"><FONT COLOR=\"003366\"><b>opened docs</b></FONT></th>" +	
 					"<th width=\"100\"><FONT COLOR=\"003366\"><b>docs to close</b></FONT></th>" +
 				"</tr>\n");
			
			if (list!=null) {
				for (int i=0; i<list.length; i++) {
					InDesignServerInstance inst = list[i];
					if (inst!=null) {
						InDesignServerInstanceInfo info = inst.getInfo();
						InDesignServerInstance.InDesignServerInstanceStatus status = inst.getStatus();
						InstanceUsageInfo usage = InDesignServerStatistics.getInstanceInfo(inst);
						// An instance whose info is null gets no row at all.
						if (info!=null) {
				     	out.print(
				     			"<tr><td align=\"center\"><b>" +info.getID()+"</b></td>"+
				     			"<td>" + info.getName() + "</td>" +
				     			"<td>" + info.getEndpoint() + "</td>" +
				     			"<td align=\"center\">" + info.getTypeName() + "</td>"
				     			);
				     	// The running state comes from info, while busy comes from status. A
				     	// stopped instance shows fixed placeholders for status, busy, uptime and
				     	// load ratio, but still reports idle time, processing time and request
				     	// count.
				     	if (info.isRunning()) {
				     		out.print("<td align=\"center\"><FONT COLOR=\"006633\">running</FONT></td>");
				     		if (status.isBusy()) out.print("<td align=\"center\"><FONT COLOR=\"ff0033\">busy</FONT></td>");
				     		else out.print("<td align=\"center\"><FONT COLOR=\"006633\">idle</FONT></td>");
				    		// getUptime is subtracted from the current time, so it is treated as a
				    		// start timestamp in milliseconds; a value 90000 ms before now passes
				    		// 90000 to statsTimeFormat.
				    		out.print("<td align=\"right\"><FONT COLOR=\"003366\"><b>"+CASUtils.statsTimeFormat(System.currentTimeMillis()-usage.getUptime()) + "&nbsp;&nbsp;&nbsp;</b></FONT></td>");
				    		out.print("<td align=\"right\"><FONT COLOR=\"003366\"><b>"+CASUtils.statsTimeFormat(usage.getIdletime()) + "&nbsp;&nbsp;&nbsp;</b></FONT></td>");
				    		out.print("<td align=\"right\"><FONT COLOR=\"003366\"><b>"+CASUtils.statsTimeFormat(usage.getProcessingtime()) + "&nbsp;&nbsp;&nbsp;</b></FONT></td>");
				    		// The cast to float limits the printed ratio to float precision.
				    		out.print("<td align=\"right\"><FONT COLOR=\"003366\"><b>"+ (float) usage.getLoadRatio() + "&nbsp;&nbsp;&nbsp;</b></FONT></td>");
				    		out.print("<td align=\"right\"><FONT COLOR=\"003366\"><b>"+ usage.getRequestCount() + "&nbsp;&nbsp;&nbsp;</b></FONT></td>");
				      }
				      else {
				      	out.print("<td align=\"center\"><FONT COLOR=\"ff0033\">not available</FONT></td>");
				      	out.print("<td align=\"center\"><FONT COLOR=\"ff0033\">-</FONT></td>");
				      	out.print("<td align=\"right\"><FONT COLOR=\"003366\"><b>.0</b></FONT></td>");
				      	out.print("<td align=\"right\"><FONT COLOR=\"003366\"><b>"+CASUtils.statsTimeFormat(usage.getIdletime()) + "&nbsp;&nbsp;&nbsp;</b></FONT></td>");
				      	out.print("<td align=\"right\"><FONT COLOR=\"003366\"><b>"+CASUtils.statsTimeFormat(usage.getProcessingtime()) + "&nbsp;&nbsp;&nbsp;</b></FONT></td>");
				      	out.print("<td align=\"center\"><FONT COLOR=\"003366\"><b>-</b></FONT></td>");
				      	out.print("<td align=\"right\"><FONT COLOR=\"003366\"><b>"+ usage.getRequestCount() + "&nbsp;&nbsp;&nbsp;</b></FONT></td>");
				      }
				      // These last three columns are written for both running and stopped
				      // instances.
				      out.print("<td align=\"center\">" + info.getServerID() + "</td>");
				 	    out.print("<td align=\"center\">" + getOpenedDocs(inst) + "</td>");
				 	    out.println("<td align=\"center\">" + getClosedDocs(inst) + "</td></tr>\n");
							 
						}
					}
				}
			}
			else out.print("<td align=\"center\"><FONT COLOR=\"ff0033\">not available</FONT></td>\n");
			
			out.println("</table></br>\n");
		}
		else {
			// Used when proxy is null or not initialized; the references are printed directly, and
			// a null reference shows as "null".
			out.println("ERROR: It was not possible to initialize servlet:</BR>");
			out.println("proxy="+proxy+"</BR>");
			if (proxy!=null) out.println("proxy initialized="+proxy.initialized()+"</BR>");
			out.println("instance allocator="+indesignServerPool+"</BR>");
		}
		} catch (Exception e) {
			// The trace is written as plain text into the HTML page, so its line breaks collapse
			// in the browser.
			out.println("ERROR:</br>");
			e.printStackTrace(out);
			out.println("</br></br>");
		}
	}

	
	@SuppressWarnings("static-method")
	protected String getClosedDocs(InDesignServerInstance inst) {
		// Always returns "0"; inst is not consulted.
		return "0";
	}
	
	
	protected String getOpenedDocs(InDesignServerInstance inst) {
		// Counts the repository's opened documents whose server instance equals inst. The
		// repository is queried once per table row, and any exception shows "error" in the cell
		// instead of aborting the table.
		try {
			DocumentInfo[] docs = repository.getOpenedDocuments();
			int counter=0;
			// A null result counts as zero documents.
			if (docs==null) return "0";
			
			for (int i=0; i<docs.length; i++) {
				DocumentInfo di = docs[i];
				if (di!=null&&di.getServerInstance()!=null&&di.getServerInstance().equals(inst)) counter++;
			}
		
			return counter+"";
		}
		catch (Exception e) { return  "error"; } 
	}


	
	protected String clean(Throwable cause) {
		// Null gives an empty string, so callers can concatenate the result without checking.
		if (cause==null) return "";
		// Flattens the throwable's toString onto one line: newlines and tabs become spaces, then
		// double spaces are replaced by single ones.
		String result = cause.toString();
		result = CASUtils.replaceAll(result, "\n", " ", 10000);
		result = CASUtils.replaceAll(result, "\t", " ", 10000);
		result = CASUtils.replaceAll(result, "  ", " ", 10000);
		return result;
	}

	
	/**
	 * Appends the client host, address, URL and user agent to the message, writes it as text/plain
	 * and logs it at error level. The finally block logs even when building the text or getWriter
	 * throws; in that case the log gets whatever result held at that point.
	 */
	protected void error(HttpServletRequest request, HttpServletResponse response, String errorMessge) throws IOException {
		String result=errorMessge;
		try {
			result += "\n Request from " + request.getRemoteHost() + " host, address: " + this.getRemoteAddress(request) + 
			", url:" + request.getRequestURL() + ", browser=" + getBrowserType(request);
			
			PrintWriter out = response.getWriter();
			response.setContentType("text/plain");
			response.setHeader("Cache-Control","no-cache");
			response.setHeader("Pragma","no-cache");
			response.setDateHeader ("Expires", 0);
			out.println(result);
		}
		finally { LOGGER.error(result); }
	}

	/**
	 * Same reply as error, but logged at info level.
	 */
	protected void info(HttpServletRequest request, HttpServletResponse response, String messge) throws IOException {
		String result=messge;
		try {
			result += "\n Request from " + request.getRemoteHost() + " host, address: " + this.getRemoteAddress(request) + 
			", url:" + request.getRequestURL() + ", browser=" + getBrowserType(request);
			
			PrintWriter out = response.getWriter();
			response.setContentType("text/plain");
			response.setHeader("Cache-Control","no-cache");
			response.setHeader("Pragma","no-cache");
			response.setDateHeader ("Expires", 0);
			out.println(result);
		}
		finally { LOGGER.info(result); }
	}

	
	/**
	 * HTML variant: the request details are escaped, but messge is inserted as given, so callers
	 * may pass markup. It logs at error level, using the converted text once conversion has
	 * finished.
	 */
	protected void infohtml(HttpServletRequest request, HttpServletResponse response, String messge) throws IOException {
		String result=messge;
		try {
			result += "\n Request from <i>" + escapeHtml(request.getRemoteHost()) + "</i> host, address: <i>" + escapeHtml(this.getRemoteAddress(request)) + 
			"</i>, url: <i>" + escapeHtml(request.getRequestURL()) + "</i>, browser=<i>" + escapeHtml(getBrowserType(request))+"</i>";
			// String.replaceAll takes a regex; tab and newline have no special regex meaning, so
			// they match literally. Each tab becomes five non-breaking spaces.
			result = result.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			result = result.replaceAll("\n", "</br>");
			
			PrintWriter out = response.getWriter();
			response.setContentType("text/html");
			response.setHeader("Cache-Control","no-cache");
			response.setHeader("Pragma","no-cache");
			response.setDateHeader ("Expires", 0);
			out.println("<html><p style=\"font: 12pt Arial\"><title>priint:suite</title>"+result+"</p></html>");
		}
		finally { LOGGER.error(result); }
	}

	
	/**
	 * Uses the direct cause when there is one, going only one level deep. The result is a newline,
	 * then the throwable's toString, then one line per stack frame. A failure while reading the
	 * frames keeps the text built so far, and null input gives "". Example: a wrapper around an
	 * IOException with two frames yields "\n" + the IOException's toString + "\n" + frame one +
	 * "\n" + frame two.
	 */
	protected String extractStackTrace(Exception e) {
		if (e!=null) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			String result = "\n" + cause;
			try {
				StackTraceElement[] st = cause.getStackTrace();
		
				if (st!=null) {
					for (int i=0; i<st.length; i++) {
						StackTraceElement se = st[i];
						result += "\n" + se.toString();
					}
				}
			} catch (Exception e1) { }
			return result;
		}
		return "";
	}

	
	protected String getRemoteAddress(HttpServletRequest request) {
		String result = request.getRemoteAddr();
		if (result.equals("0:0:0:0:0:0:0:1%0")) result="127.0.0.1";
		return  result;
	}
	
	
	/**
	 * The same loopback mapping, applied to the address the request was received on.
	 */
	protected String getLocalAddress(HttpServletRequest request) {
		String result = request.getLocalAddr();
		if (result.equals("0:0:0:0:0:0:0:1%0")) result="127.0.0.1";
		return  result;
	}
	
	
	/** the instance does not contain any values */
	protected static final int INSTANCE_NOT_INITIALIZED = 0;

	/** at least one of the instances should be usable */
	protected static final int INSTANCE_AVAILABLE = 1;

	/** none of the instances is usable */
	protected static final int INSTANCE_NOT_AVAILABLE = 2;

	/** error during status scrap */
	protected static final int INSTANCE_ERROR = -1;
}
