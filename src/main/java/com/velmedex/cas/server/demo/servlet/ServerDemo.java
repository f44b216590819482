/*
 * Serves a set of document operations over HTTP GET: doGet reads operationName and the other query
 * parameters, Base64-decoding each one unless told not to, and dispatches to one handler per
 * operations constant. Each handler maps the caller's documentID through publicationsDB (docMD5
 * and idsExecTemplate excepted), calls an injected bean, and records either data (XML text, a temp
 * file name and path) or a result code and error message in an IDServerResult instead of throwing.
 * Three read handlers first look in the shared static xmls map and return a stored entry without
 * calling any bean. doGet then serialises the result with toXML and writes it, gzip-compressed
 * when the client accepts gzip.
 */
package com.velmedex.cas.server.demo.servlet;

import com.velmedex.cas.server.CometServer;
import com.velmedex.server.ejb.cometgroup.CometGroupLocal;
import com.velmedex.server.ejb.document.DocumentLocal;
import com.velmedex.server.ejb.element.ElementLocal;
import com.velmedex.server.ejb.indesignserver.Comet;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.notes.NotesLocal;
import com.velmedex.server.ejb.page.PageLocal;
import com.velmedex.server.ejb.placeholder.PlaceholderLocal;
import com.velmedex.server.ejb.publication.PublicationsDBLocal;
import com.velmedex.server.ejb.spread.SpreadLocal;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;
import com.velmedex.server.utils.ParamUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;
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
 * This Servlet implements Adobe Indesign Server operations.
 * 
 */

@WebServlet("/ServerDemo")
public class ServerDemo extends HttpServlet implements Servlet {

	private static final long		serialVersionUID	= 9169530521406105287L;

	private static final Logger		LOGGER				= LoggerFactory.getLogger(ServerDemo.class);

	/**
	 * Container-injected beans; the handlers below call document, page, group, settings and
	 * publicationsDB.
	 */
	@EJB
	private DocumentLocal			document;
	@EJB
	private PageLocal				page;
	@EJB
	private CometGroupLocal			group;
	@EJB
	private PlaceholderLocal		placeholder;
	@EJB
	private CometServer				cometserver;
	@EJB
	private SpreadLocal				spread;
	@EJB
	private NotesLocal				notes;
	@EJB
	private ElementLocal			element;
	@EJB
	private InDesignServerSettings	settings;
	@EJB
	private PublicationsDBLocal		publicationsDB;

	/**
	 * Shared by all requests and servlet instances; keys are built per operation, such as
	 * "pageGetGroup|" + documentID + "|" + pageID or "documentGetSpread|" + documentID, and a hit
	 * is sent to the client unchanged. deleteGroup uses this map as its lock.
	 */
	public static final HashMap<String, IDServerResult>	xmls					= new HashMap<String, IDServerResult>();

	/**
	 * operationName must equal a constant's name exactly because valueOf is case-sensitive, so
	 * "docmd5" gets the unknown-operation reply.
	 */
	enum operations {idsExecTemplate, pageGetPreview, docMD5, documentClose, documentGeneratePDF, pageGetPlaceholders, deleteGroup, pageGetGroup, documentGetSpread};

	protected void doGet(
			HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Every parameter is Base64-decoded unless the request carries base64=no; any other value,
		// or none at all, keeps decoding on.
		boolean decode = true;
		if (request.getParameter("base64") != null && request.getParameter("base64").equals("no")) {
			decode = false;
		}

		String operationName = CASUtils.getBase64Decoded(request.getParameter("operationName"), decode);
		// Fallback text: it becomes the error message for an unknown operation and is written as
		// plain text when operationName is missing.
		String result = "Error!!! Unknown operation [" + operationName + ", base64=" + request.getParameter("base64") + "]" +
						" from " + request.getRemoteHost() + " host (address: " + request.getRemoteAddr() + ")\n" + request.getRequestURL();

		IDServerResult res = null;
		operations operation = null;
		// A missing operationName leaves both res and operation null, so no handler runs and
		// result is sent without the XML content type or the no-cache headers.
		if (operationName != null) {
			try {
				operation = operations.valueOf(operationName);
			} catch (IllegalArgumentException e) {
				// an unknown operation: the reply of the default case
				res = new IDServerResult();
				res.errorMessage = result;
				res.resultCode = -1;
			}
		}
		if (operation != null) {
			switch (operation) {
				case idsExecTemplate:
					// setupOptions is always empty from this entry point.
					res = idsExecTemplate(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("recordID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("templateID"), decode), "");
					break;
				case pageGetPreview:
					res = pageGetPreview(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("documentID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("pageID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("resolution"), decode));
					break;
				case docMD5:
					res = docMD5(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("documentID"), decode));
					break;
				case documentClose:
					res = documentClose(request, decode);
					break;
				case documentGeneratePDF:
					res = documentGeneratePDF(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("documentID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("pdfProfileName"), decode),
							CASUtils.getBase64Decoded(request.getParameter("pageRange"), decode));
					break;
				case pageGetPlaceholders:
					res = pageGetPlaceholders(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("documentID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("pageID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("evaluateSyncState"), decode),
							CASUtils.getBase64Decoded(request.getParameter("changes"), decode));
					break;
				case deleteGroup:
					res = deleteGroup(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("documentID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("uID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("reorganize"), decode),
							CASUtils.getBase64Decoded(request.getParameter("pageID"), decode));
					break;
				case pageGetGroup:
					// Starts the retry counter at 0; pageGetGroupLocal raises it on each retry.
					res = pageGetGroupLocal(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("documentID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("pageID"), decode), 0);
					break;
				case documentGetSpread:
					res = documentGetSpread(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
							CASUtils.getBase64Decoded(request.getParameter("documentID"), decode));
					break;
				default:
					res = new IDServerResult();
					res.errorMessage = result;
					res.resultCode = -1;
					break;
			}
		}

		if (res != null) {

			// Headers are set before the body stream or writer is used below, since they cannot
			// change once the response is committed.
			response.setContentType("Application/xml; charset=UTF-8");

			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
			result = res.toXML();
		}

		String encoding = request.getHeader("Accept-Encoding");
		// Any Accept-Encoding containing the substring "gzip" qualifies; closing gz writes the
		// gzip trailer, so it must happen before the underlying stream is closed.
		if (encoding != null && encoding.indexOf("gzip") >= 0) {
			response.setHeader("Content-Encoding", "gzip");
			OutputStream o = response.getOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(o);
			gz.write(result.getBytes(StandardCharsets.UTF_8));
			gz.close();
			o.close();
		}
		else {
			// Uncompressed path: println adds a line separator after the text.
			PrintWriter out = response.getWriter();
			out.println(result);
			out.flush();
			out.close();
		}
	}

	/**
	 * Closes the document, then holds the reply for 500 ms; an interrupt during the pause is
	 * swallowed and the close result is still returned.
	 */
	private IDServerResult documentClose(HttpServletRequest request, boolean decode) {
		IDServerResult res = documentClose(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
				CASUtils.getBase64Decoded(request.getParameter("documentID"), decode));
		try {
			Thread.sleep(500);
		}
		catch (Exception e) {}
		return res;
	}

	/**
	 * POST is accepted but writes nothing, so every operation has to be requested with GET.
	 */
	protected void doPost(
			HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {}


	/**
	 * Runs a template for a record through document.execTemplate and returns the produced file
	 * name in fileName. A ServerException keeps its own error code, any other exception gives -1,
	 * and the closing log reports whatever fileName holds, also after a failure.
	 */
	private IDServerResult idsExecTemplate(
			String sessionID,
			String recordID,
			String templateID,
			String setupOptions)
	{
		LOGGER.info("idsExecTemplate(" + sessionID + "," + recordID + "," + templateID + "," + setupOptions + ")");
		IDServerResult result = new IDServerResult();
		try {
			result.fileName = document.execTemplate(sessionID, null, ParamUtils.parseRecordID(recordID, false), ParamUtils.parseInt(templateID, false),
					ParamUtils.parseString(setupOptions, true, ""), null);
		}
		catch (ServerException e) {
			result.resultCode = e.getErrorCode();
			result.errorMessage = "idsExecTemplate: " + e.getLocalizedMessage();
			LOGGER.error("idsExecTemplate(" + sessionID + "," + recordID + "," + templateID + "," + setupOptions + ") SE -> "
					+ e.getLocalizedMessage());
		} catch (Exception e1) {
			result.resultCode = -1;
			result.errorMessage = e1.getLocalizedMessage();
			LOGGER.error("idsExecTemplate(" + sessionID + "," + recordID + "," + templateID + "," + setupOptions + ") EX -> "
					+ e1.getLocalizedMessage());
		} finally{
			LOGGER.info("idsExecTemplate(" + sessionID + "," + recordID + "," + templateID + "," + setupOptions + ") = " + result.fileName + " done");
		}
		return result;
	}

	/**
	 * Fingerprints a document's Comet groups: the groups XML, fetched with combine-groups:false,
	 * is turned into bytes with the platform default charset, hashed by CASUtils.calculateMD5,
	 * escaped and wrapped in an md5 element. rows carries the elapsed milliseconds, so a 120 ms
	 * call returns rows=120. Any exception only sets errorMessage and leaves resultCode untouched;
	 * documentID is passed through without the publicationsDB mapping.
	 */
	public IDServerResult docMD5(
			String sessionID,
			String documentID) {
		IDServerResult result = new IDServerResult();
		try {
			long time = System.currentTimeMillis();
			result.action = "docMD5";
			String options = "combine-groups:false;";
			result.xmlresult = "<md5>" + CASUtils.string2xml(CASUtils.calculateMD5(document.getCometGroups(sessionID, documentID, options).getBytes())) + "</md5>";
			result.rows = (int) (System.currentTimeMillis() - time);
		}
		catch (Exception ex) {
			result.errorMessage = ex.getMessage();
		}
		return result;
	}
	
	/**
	 * Create a Preview of a Page.
	 * 
	 * @param sessionID associated session
	 * @param documentID associated document
	 * @param pageID number of the page (not the page_uid)
	 * @param resolution Resolution which will be on the Preview
	 * @return Preview of a Page
	 */
	public IDServerResult pageGetPreview(
			String sessionID,
			String documentID,
			String pageID,
			String resolution)
	{
		LOGGER.info("pageGetPreview(" + sessionID + "," + documentID + "," + pageID + "," + resolution + ")");
		IDServerResult result = new IDServerResult();
		try {
			// The mapped ID goes to the page bean, while the caller's documentID is still used for
			// the file name and messages.
			String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
			DataHandler preview = page.getPreview(sessionID, theDocumentID,
					ParamUtils.parseInt(pageID, true),
					ParamUtils.parseDouble(resolution, true, settings.getPreviewRes()), settings.getPreviewOptionsString());
			// Example: pageID "3" and resolution "72" give the converted documentID followed by
			// _3_72.jpeg, so repeating the same arguments overwrites the same temp file.
			String filename = CASUtils.path2string(documentID) + "_" + pageID + "_" + resolution + ".jpeg";
			File dir = new File(settings.getTmpPath());
			File aFile = new File(dir.getPath() + "/" + filename);
			// The preview is saved only when the resolved path stays inside the temp directory; a
			// rejected path or a failed save yields -1 and a message, without throwing.
			if (isInsideFolder(dir, aFile) && CASUtils.saveBytes(aFile, preview)) {
				result.fileName = filename;
				result.operationType = aFile.getPath();
			}
			else {
				result.resultCode = -1;
				result.errorMessage = "pageGetPreview: " + "It was not possible to make a Preview of " + documentID + " Document.";
			}
		}
		catch (ServerException e) {
			// Only ServerException is handled here; any other exception leaves the method and
			// reaches doGet.
			result.resultCode = e.getErrorCode();
			result.errorMessage = "pageGetPreview: " + e.getLocalizedMessage() + ", sessionID=<" + sessionID +
					">, documenID=<" + documentID + ">, pageID=<" + pageID + ">, resolution=<" + resolution + ">";
			LOGGER.error("pageGetPreview(" + sessionID + "," + documentID + "," + pageID + "," + resolution + ") -> " + e.getLocalizedMessage());
		} finally{
			LOGGER.info("pageGetPreview(" + sessionID + "," + documentID + "," + pageID + "," + resolution + ") done");
		}
		return result;
	}

	/**
	 * Close synchronously the active document.
	 * 
	 * @param sessionID associated session
	 * @param documentID associated document
	 */
	public IDServerResult documentClose(
			String sessionID,
			String documentID)
	{
		LOGGER.info("documentClose(" + sessionID + "," + documentID + ")");
		IDServerResult result = new IDServerResult();
		try {
			String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
			// On success the result stays as constructed; only a failure fills resultCode and
			// errorMessage.
			document.closeSynchronized(sessionID, theDocumentID);
		}
		catch (ServerException e) {
			result.resultCode = e.getErrorCode();
			result.errorMessage = "documentClose: " + e.getLocalizedMessage();
			LOGGER.error("documentClose(" + sessionID + "," + documentID + ") ->" + e.getLocalizedMessage());
		} finally{
			LOGGER.info("documentClose(" + sessionID + "," + documentID + ") done");
		}
		return result;
	}

	/**
	 * Generate a PDF with the desired profile.
	 * Save the PDF file in the configured temp folder.
	 * 
	 * @param sessionID associated session
	 * @param documentID associated document
	 * @param pdfProfileName name of PDF Profile
	 * @return fileID Name of the file that was created
	 */
	public IDServerResult documentGeneratePDF(
			String sessionID,
			String documentID,
			String pdfProfileName,
			String pageRange)
	{
		LOGGER.info("documentGeneratePDF(" + sessionID + "," + documentID + "," + pdfProfileName + "," + pageRange + ")");
		IDServerResult result = new IDServerResult();
		try {
			byte[] pdf = null;
			DataHandler data = null;
			// Example: pageRange "1-3" gives "pageRange:1-3;", which convertOptionsToV29 turns
			// into "pageRange:1-3;;xmlversion:2.9;"; a null pageRange sends just
			// ";xmlversion:2.9;".
			String options = pageRange != null ? "pageRange:" + pageRange + ";" : "";
			String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
			// A profile given as the two-character text "" is treated like a missing one and
			// replaced by the empty string.
			if (pdfProfileName != null && !pdfProfileName.equals("\"\"")) {
				data = document.generatePDF(sessionID, theDocumentID, pdfProfileName, convertOptionsToV29(options));
			}
			else {
				data = document.generatePDF(sessionID, theDocumentID, "", convertOptionsToV29(options));
			}
			if (data != null) {
				// pdf stays null when the bean returns no data.
				pdf = CASUtils.getBytes(data);
			}
			File dir = new File(settings.getTmpPath());
			// The file is named after the session, so a later PDF request in the same session
			// overwrites the earlier file.
			File aFile = new File(dir.getPath() + "/" + sessionID + ".pdf");
			if (isInsideFolder(dir, aFile) && CASUtils.saveBytes(aFile, pdf)) {
				// fileName holds the bare name, operationType the full path.
				result.fileName = sessionID + ".pdf";
				result.operationType = aFile.getPath();
			}
			else {
				result.resultCode = -1;
				result.errorMessage = "documentGeneratePDF: " + "It was not possible to make a Preview of " + documentID + " Document.";
			}
		}
		catch (ServerException e) {
			result.resultCode = e.getErrorCode();
			result.errorMessage = "documentGeneratePDF: " + e.getLocalizedMessage() + ", pdfProfile=<" + pdfProfileName + ">";
			LOGGER.error("documentGeneratePDF(" + sessionID + "," + documentID + "," + pdfProfileName + "," + pageRange + ") -> " + e.getLocalizedMessage());
		} finally{
			LOGGER.info("documentGeneratePDF(" + sessionID + "," + documentID + "," + pdfProfileName + "," + pageRange + ") = " + result.operationType + " done ");
		}
		return result;
	}

	/**
	 * Get the Placeholders info in XML format of the Page.
	 * 
	 * @param sessionID associated session
	 * @param documentID associated document
	 * @param pageID number of the page (not the page_uid)
	 * @param evaluateSyncState true if Sync-State must be evaluated regarding the sub-Stories
	 * @param options options passed to the placeholder query
	 * @return Placeholders where it saved the info
	 */
	public IDServerResult pageGetPlaceholders(
			String sessionID,
			String documentID,
			String pageID,
			String evaluateSyncState,
			String options)
	{
		LOGGER.info("pageGetPlaceholders(" + sessionID + "," + documentID + "," + pageID + "," + pageID + "," + evaluateSyncState + "," + convertOptionsToV29(options) + ")");
		// An entry stored under "pageGetPlaceholders" + documentID + "|" + pageID, for example
		// "pageGetPlaceholdersdoc7|2", is returned as is, regardless of evaluateSyncState and
		// options.
		IDServerResult result = xmls.get("pageGetPlaceholders" + documentID + "|" + pageID);
		if (result != null) return result;
		result = new IDServerResult();
		try {
			String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
			String xml = page.getPlaceholders(sessionID, theDocumentID,
					ParamUtils.parseInt(pageID, true),
					ParamUtils.parseBoolean(evaluateSyncState, true, false), convertOptionsToV29(options));
			// Strips namespace declarations and the w2 prefix and turns numeric type and
			// sync-state codes into words before the XML is returned.
			xml = relaceUselessInformation(xml);
			result.xmlresult = xml;
		}
		catch (ServerException e1) {
			result.errorMessage = "pageGetPlaceholders: " + e1.getLocalizedMessage();
			// Failures report -1, not the bean's error code.
			result.resultCode = -1;
			LOGGER.error("pageGetPlaceholders(" + sessionID + "," + documentID + "," + pageID + "," + pageID + "," + evaluateSyncState + "," + convertOptionsToV29(options) + ") -> "
					+ e1.getLocalizedMessage());
		} finally{
			LOGGER.info("pageGetPlaceholders(" + sessionID + "," + documentID + "," + pageID + "," + pageID + "," + evaluateSyncState + "," + convertOptionsToV29(options)
					+ ") done ");
		}

		return result;
	}

	/**
	 * Delete the desired Comet Group.
	 * 
	 * @param sessionID associated session
	 * @param documentID associated document
	 * @param groupUID main_uid of the Comet Group that will be deleted
	 * @param reorganize Reorganize Subsequent Pages level (NONE, PAGE, SUBSEQUENT, FULL)
	 * @param pageID page used to check whether the group still exists
	 */
	public IDServerResult deleteGroup(
			String sessionID,
			String documentID,
			String groupUID,
			String reorganize,
			String pageID)
	{
		LOGGER.info("deleteGroup(" + sessionID + "," + documentID + "," + groupUID + "," + reorganize + "," + pageID + ")");
		IDServerResult result;
		// Locking the shared map serialises deleteGroup calls, so one deletion and its follow-up
		// check finish before the next starts.
		synchronized (xmls) {
			result = new IDServerResult();
			try {
				String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
				// The delete runs with combine-groups:true, while the follow-up check below lists
				// groups with combine-groups:false.
				String	options	= "combine-groups:true;";
				group.deleteGroup(sessionID, theDocumentID, ParamUtils.parseInt(groupUID, false),
						getReorganizationLevel(reorganize), convertOptionsToV29(options));
				result.resultCode = 0;
			} catch (ServerException e) {
				// Check if groupUID is available for this pageID
				String grp = "\" main_uid=\"" + groupUID + "\">";
				try {
					String options = "combine-groups:false;";
					String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
					String xmlGroup = page.getCometGroups(sessionID, theDocumentID,
							ParamUtils.parseInt(pageID, true), convertOptionsToV29(options));
					// Absence of the group on the page is reported as -100 instead of the bean's
					// code.
					if (!xmlGroup.contains(grp)) {
						// The group does not exist on this page
						result.resultCode = -100;
						result.errorMessage = "deleteGroup: Comet Group does not exist.";
					}
					else {
						result.resultCode = e.getErrorCode();
						result.errorMessage = e.getLocalizedMessage();
						LOGGER.info("deleteGroup(" + sessionID + "," + documentID + "," + groupUID + "," + reorganize + "," + pageID + ") SE1 -> " + e.getLocalizedMessage());
					}
				} catch (ServerException e1) {
					// The check failed, report the original exception
					result.resultCode = e.getErrorCode();
					result.errorMessage = "deleteGroup: " + e.getLocalizedMessage();
					// The log shows the check's failure, while the result carries the original
					// deletion error.
					LOGGER.info("deleteGroup(" + sessionID + "," + documentID + "," + groupUID + "," + reorganize + "," + pageID + ") SE2 -> " + e1.getLocalizedMessage());
				}	
			} finally{
				LOGGER.info("deleteGroup(" + sessionID + "," + documentID + "," + groupUID + "," + reorganize + "," + pageID + ") done");
			}
		}
		return result;
	}

	/**
	 * Get Comet Group on this Page
	 */
	private IDServerResult pageGetGroupLocal(
			String sessionID,
			String documentID,
			String pageID,
			int level)
	{
		// level counts retries made so far; doGet passes 0.
		LOGGER.info("pageGetGroupLocal(" + sessionID + "," + documentID + "," + pageID + "," + level + ")");
		// Example key: "pageGetGroup|doc7|2"; a hit skips the bean call and the retries.
		IDServerResult result = xmls.get("pageGetGroup|" + documentID + "|" + pageID);
		if (result != null) {
			return result;
		}
		result = new IDServerResult();
		String xmlGroup = "";
		// action echoes the requested pageID back to the client.
		result.action = pageID;
		try {
			String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
			String options = "combine-groups:false;";
			xmlGroup = page.getCometGroups(sessionID, theDocumentID,
					ParamUtils.parseInt(pageID, true), options);
			// Removes the SVG default-namespace declaration from the groups XML.
			xmlGroup = CASUtils.replaceAll(xmlGroup, "xmlns=\"http://www.w3.org/2000/svg\"", "", 100000);
			result.xmlresult = xmlGroup;
		}
		catch (ServerException e) {
			// Error 1225: retry up to 10 times with a short pause
			if (e.getErrorCode() == 1225 && level < 10) {
				try {
					// An interrupted pause is ignored and the retry still happens.
					Thread.sleep(500);
				}
				catch (InterruptedException e1) {}

				// Each retry is a recursive call with level+1: levels 0 to 9 retry, so there are
				// at most 10 retries and about 5 s of pauses before level 10 reports the error,
				// and every nested call logs its own done line.
				return pageGetGroupLocal(sessionID, documentID, pageID, level + 1);
			}
			else {
				result.rows = 0;
				// xmlresult is the empty string here, since xmlGroup keeps its initial value when
				// the bean throws.
				result.xmlresult = xmlGroup;

				result.resultCode = e.getErrorCode();
				result.errorMessage = "pageGetGroupLocal: " + e.getLocalizedMessage();
				LOGGER.error("pageGetGroupLocal(" + sessionID + "," + documentID + "," + pageID + "," + level + ") -> " + e.getLocalizedMessage());
			}
		} finally{
			LOGGER.info("pageGetGroupLocal(" + sessionID + "," + documentID + "," + pageID + "," + level + ") done ");
		}
		return result;
	}

	/**
	 * Get the the spread layout of a document.
	 * 
	 * 
	 * @param sessionID associated session
	 * @param documentID associated document
	 */
	public IDServerResult documentGetSpread(
			String sessionID,
			String documentID)
	{
		LOGGER.info("documentGetSpread(" + sessionID + "," + documentID + ")");
		// Key is "documentGetSpread|" + documentID; a hit skips the mapping and the bean call.
		IDServerResult result = xmls.get("documentGetSpread|" + documentID);
		if (result != null) {
			return result;
		}
		result = new IDServerResult();
		try {
			String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
			// Already contains xmlversion, so convertOptionsToV29 returns it unchanged.
			String options = ";xmlversion:2.9;";
			result.xmlresult = document.getSpreads(sessionID, theDocumentID, convertOptionsToV29(options));
			result.resultCode = 0;
		}
		catch (ServerException e) {
			result.resultCode = e.getErrorCode();
			result.errorMessage = e.getLocalizedMessage();
			LOGGER.info("documentGetSpread(" + sessionID + "," + documentID + ") -> " + e.getLocalizedMessage());
		} finally{
			LOGGER.info("documentGetSpread(" + sessionID + "," + documentID + ") done");
		}
		return result;
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments, so a directory /tmp/x and a
	 * file /tmp/x/../y.pdf give /tmp/y.pdf and the check returns false.
	 */
	private static boolean isInsideFolder(
			File dir,
			File file)
	{
		try {
			String base = new File(dir.getPath() + "/").getCanonicalPath();
			// The trailing separator keeps a sibling such as /tmp/xy/a.pdf from passing as inside
			// /tmp/x.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e) {
			// A path that cannot be resolved counts as outside, so callers report a failed save.
			return false;
		}
	}

	/**
	 * Any occurrence of the text xmlversion, whatever its value, keeps the options as given;
	 * otherwise ";xmlversion:2.9;" is appended, so "combine-groups:true;" becomes
	 * "combine-groups:true;;xmlversion:2.9;".
	 */
	private String convertOptionsToV29(
			String options)
	{
		if (options.contains("xmlversion")) return options;
		options = options + ";xmlversion:2.9;";
		return options;
	}

	//Replace useless info
	private String relaceUselessInformation(
			String xml)
	{
		xml = CASUtils.replaceAll(xml, "xmlns=\"http://www.w3.org/2000/svg\"", "", 100000);
		xml = xml.replace("xmlns:w2=\"http://placeholders.vendor.example/psc_placeholders\"", "");
		xml = xml.replace("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"", "");
		xml = xml.replace("xsi:schemaLocation=\"http://placeholders.vendor.example/psc_placeholders http://placeholders.vendor.example/psc_placeholders.xsd\"", "");
		// Dropping the prefix turns <w2:type> into <type>, so this must run before the code
		// replacements below, which match the bare tag names.
		xml = xml.replace("w2:", "");
		// Each numeric code right after an opening tag becomes a word, for example <type>3 becomes
		// <type>image frame.
		xml = CASUtils.replaceAll(xml, "<type>1", "<type>text", 100000);
		xml = CASUtils.replaceAll(xml, "<type>2", "<type>text frame", 100000);
		xml = CASUtils.replaceAll(xml, "<type>3", "<type>image frame", 100000);
		xml = CASUtils.replaceAll(xml, "<type>4", "<type>xml element", 100000);
		xml = CASUtils.replaceAll(xml, "<type>5", "<type>document", 100000);
		xml = CASUtils.replaceAll(xml, "<type>6", "<type>multi frames", 100000);
		xml = CASUtils.replaceAll(xml, "<type>7", "<type>multi text", 100000);
		// -1199 is replaced before -1 because "<sync_state>-1" is a prefix of "<sync_state>-1199"
		// and would otherwise leave "changed199".
		xml = CASUtils.replaceAll(xml, "<sync_state>-1199", "<sync_state>unknown", 100000);
		xml = CASUtils.replaceAll(xml, "<sync_state>-4", "<sync_state>load error", 100000);
		xml = CASUtils.replaceAll(xml, "<sync_state>-3", "<sync_state>unmarked", 100000);
		xml = CASUtils.replaceAll(xml, "<sync_state>-2", "<sync_state>no object", 100000);
		xml = CASUtils.replaceAll(xml, "<sync_state>-1", "<sync_state>changed", 100000);
		xml = CASUtils.replaceAll(xml, "<sync_state>0", "<sync_state>deleted", 100000);
		xml = CASUtils.replaceAll(xml, "<sync_state>1", "<sync_state>ok", 100000);
		xml = CASUtils.replaceAll(xml, "<sync_state>2", "<sync_state>too many objects", 100000);
		return xml;
	}

	/**
	 * Overwrite the Reorganization Level to the desired one.
	 * 
	 * @param level desired Reorganization Level : NONE, PAGE, SUBSEQUENT, FULL
	 * @return desired Reorganization Level
	 */
	private static Comet.ReorganizeLevel getReorganizationLevel(
			String level)
	{
		// Null or blank input means NONE; other text is compared case-insensitively but untrimmed,
		// so "Page" gives PAGE, " page" gives NONE, "unknown" gives UNKNOWN, and any unrecognised
		// word falls back to NONE.
		if (level == null || level.trim().equals(""))
			return Comet.ReorganizeLevel.NONE;
		if (level.toLowerCase().equals("page"))
			return Comet.ReorganizeLevel.PAGE;
		if (level.toLowerCase().equals("full"))
			return Comet.ReorganizeLevel.FULL;
		else if (level.toLowerCase().equals("none"))
			return Comet.ReorganizeLevel.NONE;
		else if (level.toLowerCase().equals("subsequent"))
			return Comet.ReorganizeLevel.SUBSEQUENT;
		else if (level.toLowerCase().equals("unknown"))
			return Comet.ReorganizeLevel.UNKNOWN;
		else
			return Comet.ReorganizeLevel.NONE;
	}
}
