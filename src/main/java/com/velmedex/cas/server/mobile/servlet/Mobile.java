/*
 * Answers GET on /mobile with a small uncached XML status document. It has a head block with the
 * title, release, local and requested URLs, browser and current date, then one instance element
 * for each InDesign server instance from the proxy bean that has info. Each instance element gives
 * running state, busy flag, timings and counts from InDesignServerStatistics, the server id, and
 * the number of documents from the repository bean that are opened on that instance.
 * getInDesignInstanceStatus reduces the instance list to one of four integer codes.
 */
package com.velmedex.cas.server.mobile.servlet;

import com.velmedex.cas.server.Constants;
import com.velmedex.server.ejb.document.DocumentInfo;
import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;
import com.velmedex.server.ejb.indesignserver.InDesignServerInstanceInfo;
import com.velmedex.server.ejb.indesignserver.proxy.InDesignServerProxyLocal;
import com.velmedex.server.ejb.indesignserver.statistics.InDesignServerStatistics;
import com.velmedex.server.ejb.indesignserver.statistics.InstanceUsageInfo;
import com.velmedex.server.ejb.repository.RepositoryLocal;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * \class Mobile
 * \brief This servlet class can be used to get a VERY simple server status string (to be used e.g. with mobile devices)
 * 
 */

@WebServlet("/mobile")
public class Mobile extends HttpServlet {
	private static final long serialVersionUID = -1689149531780891615L;

	@EJB
	private InDesignServerProxyLocal proxy;
	@EJB
	private RepositoryLocal repository;
	
	/**
	 * Return codes of getInDesignInstanceStatus: 0 when the proxy is missing or not initialized, 1
	 * as soon as any instance is running, 2 when none is running or the list is null or empty, and
	 * -1 when listing throws a ServerException.
	 */
	protected static final int INSTANCE_NOT_INITIALIZED = 0;
	protected static final int INSTANCE_AVAILABLE = 1;
	protected static final int INSTANCE_NOT_AVAILABLE = 2;
	protected static final int INSTANCE_ERROR = -1;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		showInfo(request,response,"priint:mobile");
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	}

	protected String getBrowserType(HttpServletRequest request) {
	    return CASUtils.ifnull(request.getHeader("user-agent"),"unknown");
	}
	
	/**
	 * This method can be used for unsecure and secure connections
	 * 
	 * @param request
	 * @param response
	 * @param title
	 * @throws IOException
	 */
	protected void showInfo(HttpServletRequest request, HttpServletResponse response, String title) throws IOException {
		// The charset is set before getWriter so the output is really UTF-8, matching the encoding
		// named in the XML declaration.
		response.setContentType("text/xml; charset=UTF-8");
		PrintWriter out = response.getWriter();
		
		// Together these headers stop caching by HTTP/1.1 and HTTP/1.0 clients; an Expires value
		// of 0 is a date already in the past.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);

		// The whole document is built in memory and written with one println, so nothing reaches
		// the client until the instance section is done.
		StringBuffer sb = new StringBuffer();
		
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<info>\n");
		sb.append("\t<head>\n");
		sb.append("\t\t<title>"+title+"</title>\n");
		sb.append("\t\t<version>V"+Constants.RELEASE+"</version>\n");
		// localrequest is rebuilt from the connector's local address and port with a fixed
		// /CometServer/mobile path, while remoterequest is the URL as the client sent it.
		sb.append("\t\t<localrequest>http://"+request.getLocalAddr()+":"+request.getLocalPort()+"/CometServer/mobile"+"</localrequest>\n");
		sb.append("\t\t<remoterequest>"+escapeXml(request.getRequestURL().toString())+"</remoterequest>\n");
		sb.append("\t\t<browser>"+escapeXml(getBrowserType(request)) +"</browser>\n");
		// The date is written with Date.toString, in the server's default time zone.
		sb.append("\t\t<date>"+new Date()+"</date>\n");
		sb.append("\t</head>\n");
					
		getInDesignServerInstanceInfo(sb);
		
		sb.append("</info>");
				
		out.println(sb.toString());
		
		out.flush();
		out.close();
	}

	public int getInDesignInstanceStatus() {
		if(proxy == null || !proxy.initialized()) {
			return INSTANCE_NOT_INITIALIZED;
		}

		InDesignServerInstance[] list = null;

		try {
			list = proxy.getAllInDesignServerInstances();

			// Returns on the first running instance and skips null entries, so a list holding only
			// nulls counts as not available.
			if(list!=null && list.length!=0)  {				
				for(int i=0; i<list.length;i++) {
					InDesignServerInstance inst = list[i];

					if(inst!=null) {
						InDesignServerInstance.InDesignServerInstanceStatus status = inst.getStatus();
						if(status.isRunning())
							return INSTANCE_AVAILABLE;
					}
				}

				return INSTANCE_NOT_AVAILABLE;
			} else {
				return INSTANCE_NOT_AVAILABLE;				
			}
		} catch (ServerException e) {
			// The exception is printed rather than rethrown and is reported as INSTANCE_ERROR.
			e.printStackTrace();
			return INSTANCE_ERROR;
		}
	}

	protected void getInDesignServerInstanceInfo(StringBuffer out) {
		try {
			// Without a ready proxy an empty instances element is written, so the element appears
			// either way.
			if(proxy!=null  && proxy.initialized()) {
				out.append("\t<instances>\n");

				InDesignServerInstance[] list = proxy.getAllInDesignServerInstances();
				if(list!=null) { 
					for(int i=0; i<list.length;i++) {
						InDesignServerInstance inst = list[i];
						if(inst!=null) {
							InDesignServerInstanceInfo info = inst.getInfo();
							InDesignServerInstance.InDesignServerInstanceStatus status = inst.getStatus();
							InstanceUsageInfo usage = InDesignServerStatistics.getInstanceInfo(inst);

							// Instances without info get no element at all, even though their
							// status and usage were already read.
							if(info!=null) {
								out.append("\t\t<instance>\n");
								out.append("\t\t\t<id>"+info.getID()+"</id>\n");
								out.append("\t\t\t<name>"+info.getName()+"</name>\n");
								out.append("\t\t\t<endpoint>"+info.getEndpoint()+"</endpoint>\n");
								// Running state comes from info, but busy comes from status. The
								// not-running branch writes the placeholders "-" and ".0" yet
								// still reports idle time, processing time and request count.
								if(info.isRunning()) {
									out.append("\t\t\t<status>running</status>\n");

									if(status.isBusy())
										out.append("\t\t\t<busy>busy</busy>\n");
									else
										out.append("\t\t\t<busy>idle</busy>\n");

									// The uptime value is subtracted from the current
									// milliseconds, so it is treated as a start time; a start
									// 90000 ms ago gives statsTimeFormat(90000).
									out.append("\t\t\t<uptime>"+CASUtils.statsTimeFormat(System.currentTimeMillis() - usage.getUptime())+"</uptime>\n");
									out.append("\t\t\t<idletime>"+CASUtils.statsTimeFormat(usage.getIdletime())+"</idletime>\n");
									out.append("\t\t\t<proctime>"+CASUtils.statsTimeFormat(usage.getProcessingtime())+"</proctime>\n");									

									out.append("\t\t\t<loadratio>"+(float)usage.getLoadRatio()+"</loadratio>\n");								
									out.append("\t\t\t<requests>"+usage.getRequestCount()+"</requests>\n");
								} else {
									out.append("\t\t\t<status>not available</status>\n");
									out.append("\t\t\t<busy>-</busy>\n");
									out.append("\t\t\t<uptime>.0</uptime>\n");
									
									out.append("\t\t\t<idletime>"+CASUtils.statsTimeFormat(usage.getIdletime())+"</idletime>\n");
									out.append("\t\t\t<proctime>"+CASUtils.statsTimeFormat(usage.getProcessingtime())+"</proctime>\n");	

									out.append("\t\t\t<loadratio>-</loadratio>\n");
									out.append("\t\t\t<requests>"+usage.getRequestCount()+"</requests>\n");
								}

								out.append("\t\t\t<serverid>"+info.getServerID()+"</serverid>\n");								
								// Each instance triggers a full scan of the repository's opened
								// documents, so the repository is called once per instance
								// element.
								out.append("\t\t\t<openeddocs>"+getOpenedDocs(inst)+"</openeddocs>\n");
								out.append("\t\t\t<docstoclose>"+getClosedDocs(inst)+"</docstoclose>\n");

								out.append("\t\t</instance>\n");
							}
						}
					}
				}	
				out.append("\t</instances>\n");
			} else {
				out.append("\t<instances>"+"</instances>\n");
			}
		} catch(Exception e) {
			// Any exception is only printed; the buffer keeps what was appended before it, which
			// can leave instance or instances elements open, and showInfo still closes info.
			e.printStackTrace();
		}	
		
	}
	
	private String getClosedDocs(InDesignServerInstance inst) {
		return "0";
	}

	/**
	 * Counts opened documents whose server instance equals inst. A null array gives "0" and any
	 * exception gives "error", so this XML value is not always numeric.
	 */
	private String getOpenedDocs(InDesignServerInstance inst) {
		try {
			DocumentInfo[] docs = repository.getOpenedDocuments();
			int counter = 0;
			
			if(docs == null)
				return "0";
		
			for(int i = 0; i<docs.length; i++) {
				DocumentInfo di = docs[i];
				if(di!=null && di.getServerInstance()!=null && di.getServerInstance().equals(inst)) {
					counter++;
				}
			}
			
			return ""+counter;
		} catch(Exception e) {
			return "error";
		}
	}

	/**
	 * Unlike HTML escaping, this also replaces apostrophes. The ampersand goes first so the
	 * entities added later are not escaped twice.
	 */
	private static String escapeXml(String value) {
		if(value == null) return null;
		return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
	}

	/**
	 * Flattens the throwable's toString onto one line: newlines and tabs become spaces, then
	 * double spaces are reduced; a null cause gives an empty string.
	 */
	protected String clean(Throwable cause) {
		if(cause == null)
			return "";
				
		String result = cause.toString();
		result = CASUtils.replaceAll(result, "\n", " ", 10000);
		result = CASUtils.replaceAll(result,"\t"," ",10000);
		result = CASUtils.replaceAll(result,"  "," ",10000);
		return result;
	}

	protected String getRemoteAddress(HttpServletRequest request) {		
		String result = request.getRemoteAddr();
		
		if(result.equals("0:0:0:0:0:0:0:1%0")) {
			result = "127.0.0.1";
		}
		
		return result;
	}
	
	/**
	 * Applies the same single loopback mapping to the local address the request arrived on.
	 */
	protected String getLocalAddress(HttpServletRequest request) {		
		String result = request.getLocalAddr();
		
		if(result.equals("0:0:0:0:0:0:0:1%0")) {
			result = "127.0.0.1";
		}
		
		return result;
	}

}
