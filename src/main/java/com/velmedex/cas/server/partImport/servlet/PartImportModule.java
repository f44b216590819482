/*
 * Serves import and comparison lookups over HTTP GET as XML. doGet reads a base64 flag, decodes
 * operationName with it, maps the name onto the operations enum and passes the request to one
 * private handler per constant. Most handlers query the injected comparison bean, while
 * getKeynames and getListForTree query the partImports bean. Each handler returns a Result that
 * holds a rows block in xmlresult plus a row count, or the code and message of a ServerException.
 * doGet then writes res.toXML() to the client, either gzip-compressed or as plain text, after
 * setting no-cache headers.
 */
package com.velmedex.cas.server.partImport.servlet;

import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.importmodule.ComparisonLocal;
import com.velmedex.cas.server.importmodule.partImportLocal;
import com.velmedex.server.entities.stagingarea.result.CometAttributeComparisonResult;
import com.velmedex.server.entities.stagingarea.result.CometContainerComparisonResult;
import com.velmedex.server.entities.stagingarea.result.CometInfoobjectComparisonResult;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;

import javax.ejb.EJB;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that serves part import and comparison data as XML.
 */
@WebServlet("/PartImportModule")
public class PartImportModule extends HttpServlet implements Servlet{
	/**
	 * Shared by every handler for error entries and by getRequestLog for the info entry about a
	 * failed request.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PartImportModule.class);
	private static final long serialVersionUID = 2050637716249798113L;
	/**
	 * Injected by the container; only getKeynames and getListForTree use it, and every other
	 * handler goes to comparison instead.
	 */
	@EJB
	private partImportLocal partImports;
	/**
	 * Injected by the container; used by every handler except getKeynames and getListForTree.
	 */
	@EJB
	private ComparisonLocal comparison;
	/**
	 * The constant names are the exact strings clients send as operationName, because doGet
	 * resolves them with the case-sensitive valueOf. Renaming or respelling a constant,
	 * getAttributeKeynamesOfConatainer included, changes the accepted wire name and sends existing
	 * callers to the unknown-operation Result.
	 */
	enum operations{
		getKeynames
		,getAttributeKeynamesOfConatainer
		,getAttributeKeynamesOfInfoobject
		,getAttributesKeynamesOfAttribute
		,getInfoobjectKeynamesOfContainer
		,getInfoobjectKeynamesOfInfoobject
		,getContainerKeynamesOfContainer
		,getAttributesOfAttribute
		,getAttributesOfContainer
		,getAttributesOfInfoobject
		,getContainersOfContainer
		,getInfoobjectsOfContainer
		,getInfoobjectsOfInfoobject
		,getInfoobjectKeynamesOfContainerKeyname
		,getListForTree

	}


	/**
	 * Order of work is: resolve the decode flag, decode operationName, prepare the error text,
	 * dispatch to a handler, then write. If the decoded operationName is null, res stays null,
	 * nothing is written, and the response goes out empty with the container's default status.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Decoding is the default for the whole request, not just for operationName, because the
		// same flag is passed to every handler and to getRequestLog.
		boolean decode=true;
		// Only the exact lower-case value "no" turns decoding off; "No", "false" or an absent
		// parameter all keep it on.
		if(request.getParameter("base64")!=null && request.getParameter("base64").equals("no"))decode=false;
		// With decoding on, the client must send operationName in Base64; with base64=no, a plain
		// name such as getKeynames is looked up as sent.
		String operationName=CASUtils.getBase64Decoded(request.getParameter("operationName"),decode);
		// The text is prepared before dispatch so the unknown-name branch and the default case can
		// share it. It embeds the decoded name, the raw base64 value, the remote host, the remote
		// address and the request URL. For example, operationName=foo with base64=no gives a
		// message that starts "Error!!! Unknown operation [foo, base64=no] from".
		String result="Error!!! Unknown operation ["+operationName+", base64="+request.getParameter("base64")+"] from "+request.getRemoteHost()+" host (address: "+request.getRemoteAddr()+")\n"+request.getRequestURL();
		Result res=null;
		if(operationName!=null){
			operations operation;
			// valueOf throws IllegalArgumentException for any name matching no constant, such as
			// "getkeynames" in lower case. Mapping that to null routes it to the -1 Result instead
			// of letting the exception escape as a servlet error.
			try{
				operation=operations.valueOf(operationName);
			}catch(IllegalArgumentException e){
				operation=null;
			}
			if(operation==null){
				// An unknown name still produces an XML reply, built from the prepared text and
				// the code -1, so the client can read the failure the same way as a handler error.
				res= new Result(result,-1);
			}
			else switch(operation){
			case getKeynames:
				res = getKeynames(request, decode, operationName, res);
				break;
			case getAttributeKeynamesOfConatainer:
				res = getAttributeKeynamesOfConatainer(request, decode,
						operationName, res);
				break;
			case getAttributeKeynamesOfInfoobject:
				res = getAttributeKeynamesOfInfoobject(request, decode,
						operationName, res);
				break;
			case getAttributesKeynamesOfAttribute:
				res = getAttributesKeynamesOfAttribute(request, decode,
						operationName, res);
				break;
			case getInfoobjectKeynamesOfContainer:
				res = getInfoobjectKeynamesOfContainer(request, decode,
						operationName, res);
				break;
			case getInfoobjectKeynamesOfInfoobject:
				res = getInfoobjectKeynamesOfInfoobject(request, decode,
						operationName, res);
				break;
			case getContainerKeynamesOfContainer:
				res = getContainerKeynamesOfContainer(request, decode,
						operationName, res);
				break;
			case getAttributesOfAttribute:
				res = getAttributesOfAttribute(request, decode, operationName,
						res);
				break;
			case getAttributesOfContainer:
				res = getAttributesOfContainer(request, decode, operationName,
						res);
				break;
			case getAttributesOfInfoobject:
				res = getAttributesOfInfoobject(request, decode, operationName,
						res);
				break;
			case getContainersOfContainer:
				res = getContainersOfContainer(request, decode, operationName,
						res);
				break;
			case getInfoobjectsOfContainer:
				res = getInfoobjectsOfContainer(request, decode, operationName,
						res);
				break;
			case getInfoobjectsOfInfoobject:
				res = getInfoobjectsOfInfoobject(request, decode,
						operationName, res);
				break;
			case getInfoobjectKeynamesOfContainerKeyname:
				res = getInfoobjectKeynamesOfContainerKeyname(request, decode,
						operationName, res);
				break;
			case getListForTree:
				res = getListForTree(request, decode, operationName, res);
				break;
			default:
				res= new Result(result,-1);
				break;
			}
		}
		// All headers are set before the body stream or writer is obtained. setContentType has to
		// come first so that the UTF-8 charset applies to the writer on the plain path.
		if(res!=null){
			response.setContentType("Application/xml; charset=UTF-8");
			// Set standard HTTP/1.1 no-cache headers.
			response.setHeader("Cache-Control", "no-cache");
			// Set standard HTTP/1.0 no-cache header.
			response.setHeader("Pragma", "no-cache");
			// Set date header so that proxy servers do not cache the output.
			response.setDateHeader("Expires", 0);

			// From here on result holds the serialized Result rather than the error text. The
			// error text reaches the client only through a Result built from it.
			result=res.toXML();

			// The test looks for a substring, so "gzip, deflate, br" selects compression. An
			// absent header or one such as "deflate" alone takes the plain-text path.
			String encoding = request.getHeader("Accept-Encoding");
			if (encoding != null && encoding.indexOf("gzip") >= 0) {
				response.setHeader("Content-Encoding", "gzip");
				OutputStream o = response.getOutputStream();
				// The gzip path writes bytes straight to the servlet output stream. getWriter must
				// not also be called on this path, because a response permits only one of the two.
				GZIPOutputStream gz = new GZIPOutputStream(o);
				// Output compressed data
				gz.write(result.getBytes("UTF-8"));
				// Closing the GZIPOutputStream writes the gzip trailer; without it the client
				// receives a truncated stream. The payload is encoded as UTF-8, which matches the
				// declared charset.
				gz.close();
				o.close();
			}
			else{
				// println adds a line separator after the XML, so the plain reply ends with a
				// newline that the gzip reply does not carry.
				PrintWriter out = response.getWriter();
				out.println(result);
				out.flush();
				out.close();
			}

		}
	}

	/**
	 * Fetches the tree listing from partImports. Unlike the other handlers it creates no Result up
	 * front: tree starts as the passed res and is replaced by whatever the bean returns. This
	 * parameter set uses importID with a capital D and dbName, unlike the importId and
	 * dataSourceName names read by the comparison handlers.
	 */
	private Result getListForTree(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		Result tree=res;
		try{
			// filterID goes through CASUtils.ifnull with an empty default before the equals test,
			// and is then passed unchanged as the seventh argument in either branch.
			String filterID=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("filterID"),decode),"");
			if(filterID.equals("")){
				// sessionID is forwarded as decoded, with no default. panelstatmentID, id1, id2,
				// id3, stringID, dbName and importID each get an empty-string default.
				tree=partImports.getListForTree(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
						, CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("panelstatmentID"),decode),"")
						, CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id1"),decode),"")
						, CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id2"),decode),"")
						, CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id3"),decode),"")
						, CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("stringID"),decode),"")
						, filterID
						, CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dbName"),decode),"")
						, CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importID"),decode),""));
			}
			else {
				
					// Same argument list as the first branch; here filterID carries the non-empty
					// value.
					tree=partImports.getListForTree(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
                        , CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("panelstatmentID"),decode),"")
                        , CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id1"),decode),"")
                        , CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id2"),decode),"")
                        , CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id3"),decode),"")
                        , CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("stringID"),decode),"")
                        , filterID
                        , CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dbName"),decode),"")
                        , CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importID"),decode),""));
			}
			

		}catch (ServerException se) {
			// The request parameters are logged before the stack trace, so the two entries for one
			// failure appear in that order.
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			// tree still holds the res argument here, because the assignment only happens when the
			// call returns. doGet always passes res as null, so the error goes into a fresh
			// Result.
			if(tree==null)tree=new Result();
			// The bean's error code and localized message go onto the Result, so the failure
			// reaches the client inside the XML reply instead of as an exception escaping doGet.
			tree.resultCode=se.getErrorCode();
			tree.errorMessage=se.getLocalizedMessage(); 
		}
		return tree;
	}


	/**
	 * Lists the infoobject keynames for a container keyname. persistenceUnitName defaults to
	 * "standarddb_template" here, as in getInfoobjectsOfInfoobject and getInfoobjectsOfContainer;
	 * the other comparison handlers default it to an empty string.
	 */
	private Result getInfoobjectKeynamesOfContainerKeyname(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			// The Result is created before the bean call so the catch block always has an object
			// to write into. A throw from the call leaves xmlresult and rows unset, because both
			// are assigned only after the call returns.
			res= new Result();
			String [] infoobjectsKeynames=comparison.getInfoobjectKeynamesOfContainerKeyname(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("containerKeyname"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),"standarddb_template"));
			// For keynames A and B the output is a rows element with two row lines, keyname="A"
			// and keyname="B", and rows=2. A null array gives an empty rows element and rows=0.
			res.xmlresult="<rows>\n";
			if(infoobjectsKeynames!=null){

				for(int i=0;i<infoobjectsKeynames.length;i++){
					// Each entry goes through CASUtils.ifnull with an empty default, then through
					// CASUtils.string2attribute, before being placed inside the double quotes.
					res.xmlresult+="<row keyname=\""+CASUtils.string2attribute(CASUtils.ifnull(infoobjectsKeynames[i],""))+"\"/>\n";
				}

				res.rows=infoobjectsKeynames.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Returns the infoobject children of the infoobject given by id. Each element adds its own
	 * toXML() on a tab-indented line inside rows, so CometInfoobjectComparisonResult sets the row
	 * format, not this servlet.
	 */
	private Result getInfoobjectsOfInfoobject(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res = new Result();
			CometInfoobjectComparisonResult[] infoobjectResult=comparison.getInfoobjectsOfInfoobject(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),"standarddb_template"));
			res.xmlresult="<rows>\n";
			if(infoobjectResult!=null){

				for(int i=0;i<infoobjectResult.length;i++){
					res.xmlresult+="\t"+infoobjectResult[i].toXML()+"\n";
				}

				// rows equals the array length, so three comparison results give rows=3 and three
				// tab-indented lines.
				res.rows=infoobjectResult.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Returns the infoobject children of a container. Besides id it forwards infoobjectKeyname and
	 * containerKeyname, seven arguments in all, in the order sessionID, id, infoobjectKeyname,
	 * containerKeyname, importId, dataSourceName, persistenceUnitName. That order must match the
	 * bean's signature.
	 */
	private Result getInfoobjectsOfContainer(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res = new Result();
			CometInfoobjectComparisonResult[] infoobjectResult=comparison.getInfoobjectsOfContainer(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("infoobjectKeyname"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("containerKeyname"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),"standarddb_template"));
			res.xmlresult="<rows>\n";
			if(infoobjectResult!=null){

				for(int i=0;i<infoobjectResult.length;i++){
					res.xmlresult+="\t"+infoobjectResult[i].toXML()+"\n";
				}

				res.rows=infoobjectResult.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Returns the container children of the container given by id. It reads sessionID, id,
	 * importId, dataSourceName and persistenceUnitName, with the last defaulting to an empty
	 * string. The rows come from CometContainerComparisonResult.toXML().
	 */
	private Result getContainersOfContainer(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res = new Result();
			CometContainerComparisonResult[] containersResult=comparison.getContainersOfContainer(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),""));
			res.xmlresult="<rows>\n";
			if(containersResult!=null){
				for(int i=0;i<containersResult.length;i++){
					res.xmlresult+="\t"+containersResult[i].toXML()+"\n";
				}
				res.rows=containersResult.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Returns the attributes of the infoobject given by id, one tab-indented
	 * CometAttributeComparisonResult.toXML() line per element.
	 */
	private Result getAttributesOfInfoobject(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res = new Result();
			CometAttributeComparisonResult[] attributesResult=comparison.getAttributesOfInfoobject(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),""));
			res.xmlresult="<rows>\n";
			if(attributesResult!=null){
				for(int i=0;i<attributesResult.length;i++){
					res.xmlresult+="\t"+attributesResult[i].toXML()+"\n";
				}
				res.rows=attributesResult.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Same parameters and output as getAttributesOfInfoobject, but asks the bean for the
	 * attributes of the container given by id.
	 */
	private Result getAttributesOfContainer(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res = new Result();
			CometAttributeComparisonResult[] attributesResult=comparison.getAttributesOfContainer(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),""));
			res.xmlresult="<rows>\n";
			if(attributesResult!=null){
				for(int i=0;i<attributesResult.length;i++){
					res.xmlresult+="\t"+attributesResult[i].toXML()+"\n";
				}
				res.rows=attributesResult.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Returns the attributes nested under the attribute given by id. Output and error handling
	 * match the other two attribute handlers.
	 */
	private Result getAttributesOfAttribute(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res = new Result();
			CometAttributeComparisonResult[] attributesResult=comparison.getAttributesOfAttribute(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),""));
			res.xmlresult="<rows>\n";
			if(attributesResult!=null){
				for(int i=0;i<attributesResult.length;i++){
					res.xmlresult+="\t"+attributesResult[i].toXML()+"\n";
				}
				res.rows=attributesResult.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Returns the container keynames below the container given by id. These come back as keyname
	 * rows built here, rather than as comparison-result XML.
	 */
	private Result getContainerKeynamesOfContainer(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res = new Result();
			String[] containerKeynames=comparison.getContainerKeynamesOfContainer(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),""));
			res.xmlresult="<rows>\n";
			if(containerKeynames!=null){
				for(int i=0;i<containerKeynames.length;i++){
					// A null array element becomes an empty keyname attribute but still counts
					// towards rows, since rows is the full array length.
					res.xmlresult+="<row keyname=\""+CASUtils.string2attribute(CASUtils.ifnull(containerKeynames[i],""))+"\"/>\n";
				}
				res.rows=containerKeynames.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Returns the infoobject keynames below the infoobject given by id, using the keyname row
	 * format shown in the inline example.
	 */
	private Result getInfoobjectKeynamesOfInfoobject(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res = new Result();
			String[] infoobjectKeynames=comparison.getInfoobjectKeynamesOfInfoobject(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),""));
			//<row keyname="ProductA"/>
			res.xmlresult="<rows>\n";
			if(infoobjectKeynames!=null){

				for(int i=0;i<infoobjectKeynames.length;i++){
					res.xmlresult+="<row keyname=\""+CASUtils.string2attribute(CASUtils.ifnull(infoobjectKeynames[i],""))+"\"/>\n";
				}

				res.rows=infoobjectKeynames.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Returns the infoobject keynames below the container given by id. This differs from
	 * getInfoobjectKeynamesOfContainerKeyname, which identifies the container by keyname and
	 * defaults persistenceUnitName differently.
	 */
	private Result getInfoobjectKeynamesOfContainer(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res= new Result();
			String [] infoobjectKeynames=comparison.getInfoobjectKeynamesOfContainer(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),""));
			//<row keyname="ProductA"/>
			res.xmlresult="<rows>\n";
			if(infoobjectKeynames!=null){

				for(int i=0;i<infoobjectKeynames.length;i++){
					res.xmlresult+="<row keyname=\""+CASUtils.string2attribute(CASUtils.ifnull(infoobjectKeynames[i],""))+"\"/>\n";
				}

				res.rows=infoobjectKeynames.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Returns the attribute keynames nested under the attribute given by id, as keyname rows.
	 */
	private Result getAttributesKeynamesOfAttribute(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res= new Result();
			String [] attributeKeynames=comparison.getAttributesKeynamesOfAttribute(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),""));
			//<row keyname="ProductA"/>
			res.xmlresult="<rows>\n";
			if(attributeKeynames!=null){

				for(int i=0;i<attributeKeynames.length;i++){
					res.xmlresult+="<row keyname=\""+CASUtils.string2attribute(CASUtils.ifnull(attributeKeynames[i],""))+"\"/>\n";
				}

				res.rows=attributeKeynames.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Reads infoobjectID rather than id, plus infoobjectKeyname and containerKeyname. A client
	 * that sends id for this operation ends up with the empty-string default for infoobjectID.
	 */
	private Result getAttributeKeynamesOfInfoobject(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res= new Result();
			String [] attributeKeynames=comparison.getAttributeKeynamesOfInfoobject(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("infoobjectID"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("infoobjectKeyname"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("containerKeyname"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),""));
			//<row keyname="ProductA"/>
			res.xmlresult="<rows>\n";
			if(attributeKeynames!=null){

				for(int i=0;i<attributeKeynames.length;i++){
					res.xmlresult+="<row keyname=\""+CASUtils.string2attribute(CASUtils.ifnull(attributeKeynames[i],""))+"\"/>\n";
				}

				res.rows=attributeKeynames.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Handles the operation name getAttributeKeynamesOfConatainer as spelled, but calls the bean's
	 * getAttributeKeynamesOfContainer.
	 */
	private Result getAttributeKeynamesOfConatainer(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res= new Result();
			String [] attributeKeynames=comparison.getAttributeKeynamesOfContainer(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importId"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("dataSourceName"),decode),"")
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("persistenceUnitName"),decode),""));
			//<row keyname="ProductA"/>
			res.xmlresult="<rows>\n";
			if(attributeKeynames!=null){
				for(int i=0;i<attributeKeynames.length;i++){
					res.xmlresult+="<row keyname=\""+CASUtils.string2attribute(CASUtils.ifnull(attributeKeynames[i],""))+"\"/>\n";
				}
				res.rows=attributeKeynames.length;
			}
			else res.rows=0;
			res.xmlresult+="</rows>";
		}catch(ServerException se)
		{
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", se);
			res.resultCode=se.getErrorCode();
			res.errorMessage=se.getLocalizedMessage(); 
		}
		return res;
	}


	/**
	 * Returns keynames from partImports for a profile. profileID is forwarded without a default
	 * and nodeType defaults to "all". The rows use the attribute key instead of keyname.
	 */
	private Result getKeynames(HttpServletRequest request, boolean decode,
			String operationName, Result res) {
		try{
			res= new Result();
			String[] keynames = partImports.getKeynames(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode)
					,CASUtils.getBase64Decoded(request.getParameter("profileID"),decode)
					,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("nodeType"),decode),"all"));
			res.xmlresult="<rows>\n";
			if(keynames!=null){
				for(int i=0;i<keynames.length;i++){
					// A null entry falls back to "f" rather than an empty string. For example,
					// keynames {"a", null} give one row with key="a" and one row with the "f"
					// default, and rows=2.
					res.xmlresult+="<row key=\""+CASUtils.string2attribute(CASUtils.ifnull(keynames[i],"f"))+"\"/>\n";
				}
				res.rows=keynames.length;
			}
			res.xmlresult+="</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode=e.getErrorCode();
			res.errorMessage=e.getLocalizedMessage(); 
		}
		return res;
	}

	/**
	 * Logs the operation and its decoded request parameters.
	 */
	private void getRequestLog(HttpServletRequest request,boolean decode, String operationName) {
		// Called only from the handlers' catch blocks, so parameters are logged just for failed
		// requests. Each value is decoded with the request's own flag; getParameter returns only
		// the first value of a repeated parameter.
		Enumeration<String> parameters=request.getParameterNames();
		String params="";
		while(parameters.hasMoreElements()){
			String par=parameters.nextElement();
			// operationName is left out of the list because it is logged separately in the message
			// prefix.
			if(par !=null && !par.equals("operationName")){
				// the session id is a credential and is not written to the log
				if(par.equals("sessionID"))params+=par+"=*** ";
				else params+=par+"="+CASUtils.getBase64Decoded(request.getParameter(par),decode)+" ";
			}
		}
		// The resulting line reads, for example, "operation=getKeynames, params -> profileID=7
		// nodeType=all ", with the parameters in whatever order the container enumerates them. It
		// is logged at info level, while the caller logs the exception at error level.
		LOGGER.info("ImportModule Servlett -> operation="+operationName+", params -> "+params);
	}

	/**
	 * Overriding doPost with an empty body means POST requests receive an empty response rather
	 * than HttpServlet's default error reply for an unsupported method.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}
}
