/*
 * Serves an HTTP GET endpoint that dispatches to an import-management or filter operation named by
 * the operationName request parameter, and writes the outcome back as text. doGet decodes the
 * parameters (Base64 unless base64=no), maps the name to the operations enum and calls one private
 * handler. Most handlers call an injected bean and wrap the reply in a Result, whose XML form
 * becomes the response body, gzip-compressed when the client accepts it. getXMLfromDB instead
 * streams a file download itself, and doGet then skips its own output. Handlers catch
 * ServerException, log the request through getRequestLog and copy the error code and message into
 * the Result.
 */
package com.velmedex.cas.server.importmodule.servlet;

import com.priint.pubserver.util.PubServerUtils;
import com.velmedex.cas.filedownload.FileDownload;
import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.filtercontrols.FilterControlLocal;
import com.velmedex.cas.server.filters.FilterLocal;
import com.velmedex.cas.server.importmodule.ImportLocal;
import com.velmedex.cas.server.importmodule.TreeGridElement;
import com.velmedex.cas.server.importmodule.partImportLocal;
import com.velmedex.server.ejb.connection.ConnectionLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.entities.stagingarea.result.ClientResult;
import com.velmedex.server.entities.stagingarea.result.CountriesResult;
import com.velmedex.server.entities.stagingarea.result.FilterControlsPosResult;
import com.velmedex.server.entities.stagingarea.result.FilterControlsResult;
import com.velmedex.server.entities.stagingarea.result.FiltersPosResult;
import com.velmedex.server.entities.stagingarea.result.FiltersResult;
import com.velmedex.server.entities.stagingarea.result.ImpDatasourceResult;
import com.velmedex.server.entities.stagingarea.result.ImpImpmethodResult;
import com.velmedex.server.entities.stagingarea.result.ImpImportsetResult;
import com.velmedex.server.entities.stagingarea.result.ImpProfileResult;
import com.velmedex.server.entities.stagingarea.result.ImpRunDetailResult;
import com.velmedex.server.entities.stagingarea.result.ImpTaskResult;
import com.velmedex.server.entities.stagingarea.result.LanguagesResult;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.timer.ServerTimerLocal;
import com.velmedex.server.utils.CASUtils;
import com.velmedex.server.utils.ProgressInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;

import javax.ejb.EJB;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class ImportModule
 */
@WebServlet("/ImportModule")
public class ImportModule extends HttpServlet implements Servlet {
	/**
	 * Shared by every request; handlers log caught ServerExceptions here with their stack trace,
	 * and getRequestLog writes the request's parameters here.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ImportModule.class);

	private static final long serialVersionUID = -5494129341408381160L;

	/**
	 * Container-injected local bean references. importModule serves most operations,
	 * serverTimerLocal starts and cancels import jobs, filterControl and filters back the filter
	 * operations, and connection opens and closes the session used by getXMLfromDB.
	 */
	@EJB
	private ImportLocal importModule;
	@EJB
	private ServerTimerLocal serverTimerLocal;
	@EJB
	private FilterControlLocal filterControl;
	@EJB
	private FilterLocal filters;
	@EJB
	private ConnectionLocal connection;
	@EJB
	private partImportLocal partImport;

	/**
	 * Constant names are the accepted operationName values, matched exactly and case-sensitively
	 * by valueOf, so "getimportset" is rejected while "getImportSet" dispatches. A constant needs
	 * a case in doGet's switch to do anything; without one it reaches the default branch.
	 */
	enum operations {
		getImportSet, getTask, getDatasource, getComparisonDatasources, getImpmethod, getLog, getProgress, getLanguage, getClient, getCountry, getProfile, insertChangeProfile, insertChangeImportSet, insertChangeTask, insertChangeDatasource, insertChangeimpmethod, insertLog, deleteImportSet, deleteFromTargetDB, deleteTask, deleteDatasource, deleteImpmethod, deleteProfile, hello, login, login2, startImport, getXML, getXMLfromDB, getFilterControls, getcontrolProp, setControlProp, setFilterControl, insertUpdateFilter, insertUpdateFilterPos, deleteFilterPos, deleteFilter, getFilterPos, getFilters, cancelImportJob, getTestXmlFortreeGrid, getRunDetail, getDorotheumAuktions, exportDorotheumAuktion
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// base64 encode kezelese
		boolean decode = true;
		// Becomes true only when getXMLfromDB has already written a download to the response,
		// which tells the output stage not to write a second body.
		boolean fileoutput = false;
		// Decoding is on unless the client sends base64=no exactly; any other value, or none,
		// keeps Base64 decoding for every parameter read later.
		if (request.getParameter("base64") != null && request.getParameter("base64").equals("no")) {
			decode = false;
		}

		// The operation name itself is subject to the same decode flag, so a client sending
		// base64=no must also send the name as plain text.
		String operationName = CASUtils.getBase64Decoded(request.getParameter("operationName"), decode);
		// Built before dispatch so it can serve both as the message of an unknown-operation Result
		// and, when no Result is produced, as the raw body. It echoes the name, the base64 flag,
		// the client host, its address and the request URL.
		String result = "Error!!! Unknown operation [" + operationName + ", base64=" + request.getParameter("base64") + "] from " + request.getRemoteHost() + " host (address: " + request.getRemoteAddr() + ")\n" + request.getRequestURL();

		Result res = null;

		// With no operation name nothing is dispatched, res stays null and the error text above is
		// written as the body.
		if (operationName != null) {
			operations operation = null;
			try {
				// valueOf throws for any name not in the enum, which is turned into an error
				// Result carrying the text above and code -1.
				operation = operations.valueOf(operationName);
			} catch (IllegalArgumentException e) {
				// unknown operation name
				res = new Result(result, -1);
			}
			// Dispatch happens only when the name parsed; otherwise res already holds the error
			// Result.
			if (operation != null) {
			switch (operation) {
			case getImportSet:
				res = getImportSet(request, decode, operationName, res);

				break;
			case getTask:
				res = getTask(request, decode, operationName, res);

				break;
			case getDatasource:
				res = getDatasource(request, decode, operationName, res);

				break;
			case getComparisonDatasources:
				res = getComparisonDatasources(request, decode, operationName, res);

				break;
			case getImpmethod:
				res = getImpmethod(request, decode, operationName, res);

				break;
			case getLog:
				res = getLog(request, decode, operationName, res);

				break;
			case getProgress:
				res = getProgress(request, decode, operationName, res);

				break;
			case getLanguage:
				res = getLanguage(request, decode, operationName, res);

				break;
			case getClient:
				res = getClient(request, decode, operationName, res);

				break;
			case getCountry:
				res = getCountry(request, decode, operationName, res);

				break;
			case getProfile:
				res = getProfile(request, decode, operationName, res);

				break;
			case insertChangeProfile:
				res = insertChangeProfile(request, decode, operationName, res);

				break;
			case insertChangeImportSet:
				res = insertChangeImportSet(request, decode, operationName, res);

				break;
			case insertChangeTask:
				res = insertChangeTask(request, decode, operationName, res);

				break;
			case insertChangeDatasource:
				res = insertChangeDatasource(request, decode, operationName, res);

				break;
			case insertChangeimpmethod:
				res = insertChangeimpmethod(request, decode, operationName, res);

				break;
			case insertLog:
				res = insertLog(request, decode, operationName, res);

				break;
			case deleteImportSet:
				res = deleteImportSet(request, decode, operationName, res);

				break;
			case deleteFromTargetDB:
				res = deleteFromTargetDB(request, decode, operationName, res);

				break;
			case deleteTask:
				res = deleteTask(request, decode, operationName, res);

				break;
			case deleteDatasource:
				res = deleteDatasource(request, decode, operationName, res);

				break;
			case deleteImpmethod:
				res = deleteImpmethod(request, decode, operationName, res);

				break;
			case deleteProfile:
				res = deleteProfile(request, decode, operationName, res);

				break;
			// Passed straight to the import bean without a session; p2 falls back to an empty
			// string when absent.
			case hello:
				res = importModule.hello(CASUtils.getBase64Decoded(request.getParameter("p1"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("p2"), decode), ""));

				break;
			// Login credentials and target database are read like any other parameter, so they are
			// Base64-decoded unless base64=no; db falls back to an empty string.
			case login:
				res = importModule.login(CASUtils.getBase64Decoded(request.getParameter("user"), decode), CASUtils.getBase64Decoded(request.getParameter("password"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("db"), decode), ""));

				break;
			// Works from an existing sessionID rather than credentials; profileID falls back to an
			// empty string.
			case login2:
				res = importModule.login2(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("profileID"), decode), ""));

				break;
			case startImport:
				res = startImport(request, decode, operationName, res);

				break;
			case getXML:
				res = getXML(request, decode, operationName, res);

				break;
			case getXMLfromDB:
				// Unlike the other cases this one gets the response and returns text rather than a
				// Result, so res stays null. The returned string is the unchanged error text when
				// a file was sent, or a warning or error message to be written as plain text.
				result = getXMLfromDB(result, request, response, fileoutput, operationName);
				// the file has already been written when the response is committed
				fileoutput = response.isCommitted();

				break;
			case getFilterControls:
				res = getFilterControls(request, decode, operationName, res);

				break;
			case getcontrolProp:
				res = getcontrolProp(request, decode, operationName, res);

				break;
			case setControlProp:
				res = setControlProp(request, decode, operationName, res);

				break;
			case setFilterControl:
				res = setFilterControl(request, decode, operationName, res);

				break;
			case insertUpdateFilter:
				res = insertUpdateFilter(request, decode, operationName, res);

				break;
			case insertUpdateFilterPos:
				res = insertUpdateFilterPos(request, decode, operationName, res);

				break;
			case deleteFilterPos:
				res = deleteFilterPos(request, decode, operationName, res);

				break;
			case deleteFilter:
				res = deleteFilter(request, decode, operationName, res);

				break;
			case getFilterPos:
				res = getFilterPos(request, decode, operationName, res);

				break;
			case getFilters:
				res = getFilters(request, decode, operationName, res);

				break;
			case cancelImportJob:
				res = cancelImportJob(request, decode, operationName, res);

				break;
			case getTestXmlFortreeGrid:
				res = getTestXmlFortreeGrid(request, decode, operationName, res);

				break;
			case getRunDetail:
				res = getRunDetail(request, decode, operationName, res);

				break;



			// Reached for enum constants that have no case above, giving the same -1 error Result
			// as an unknown name.
			default:
				res = new Result(result, -1);
				break;
			}
			}
		}

		// Skipped when a download was streamed, because that response is already committed and
		// closed.
		if (!fileoutput) {

			// res is null when no operation name came in or for getXMLfromDB; in those cases the
			// plain result string is sent without the XML content type or the no-cache headers.
			if (res != null) {
				response.setContentType("Application/xml; charset=UTF-8");
				response.setHeader("Cache-Control", "no-cache");
				response.setHeader("Pragma", "no-cache");
				// Together with the two headers above, an expiry of 0 asks browsers and proxies
				// not to reuse the reply, since the same operation can return different data on
				// each call.
				response.setDateHeader("Expires", 0);
				result = res.toXML();
			}

			String encoding = request.getHeader("Accept-Encoding");
			// A plain substring test, so "gzip, deflate, br" selects compression, while a missing
			// header or "identity" leads to the writer branch.
			if (encoding != null && encoding.indexOf("gzip") >= 0) {
				response.setHeader("Content-Encoding", "gzip");

				OutputStream o = response.getOutputStream();
				// Bytes are encoded as UTF-8 before compression, matching the charset declared in
				// the content type.
				GZIPOutputStream gz = new GZIPOutputStream(o);
				try {
					gz.write(result.getBytes(StandardCharsets.UTF_8));
				} finally {
					// Closing the gzip stream in finally writes its trailer even if the write
					// fails; without it the client would get a truncated stream.
					gz.close();
				}
				o.close();
			} else {
				// The uncompressed branch goes through the servlet writer with println, so the
				// body ends with a line separator that the gzip branch does not add.
				PrintWriter out = response.getWriter();
				out.println(result);

				out.flush();
				out.close();
			}
		}

	}

	/**
	 * Lists run details for an import. xmlType falls back to "0" and is passed to each entry's
	 * toXML, while importID and onlyLast fall back to empty strings.
	 */
	private Result getRunDetail(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			// Created before the bean call so the catch block always has an object to fill with
			// the error code and message.
			res = new Result();

			String xmlType = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("xmlType"), decode), "0");
			ImpRunDetailResult[] runDetails = importModule.getRunDetails(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importID"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("onlyLast"), decode), ""));

			// Each entry becomes a tab-indented line inside a rows element, and rows is set to the
			// array length. For two details the body is "<rows>", two entry lines and "</rows>"
			// with rows 2; a null array gives an empty rows element and leaves rows untouched.
			res.xmlresult = "<rows>\n";
			if (runDetails != null) {

				for (int i = 0; i < runDetails.length; i++) {
					res.xmlresult += "\t" + runDetails[i].toXML(xmlType) + "\n";
				}

				res.rows = runDetails.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			// The request is logged only on failure here, with the password parameter masked.
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;

	}

	/**
	 * Returns tree-grid elements below a node; nodeID and fromLevel each fall back to "0", and the
	 * elements are wrapped in a rows element like the other list operations.
	 */
	private Result getTestXmlFortreeGrid(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();

			TreeGridElement[] treeGridEl = importModule.getForTreegrid(CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("nodeID"), decode), "0"), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("fromLevel"), decode), "0"));

			res.xmlresult = "<rows>\n";
			if (treeGridEl != null) {

				for (int i = 0; i < treeGridEl.length; i++) {
					res.xmlresult += "\t" + treeGridEl[i].toXML() + "\n";
				}

				res.rows = treeGridEl.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;

	}

	/**
	 * The Result comes from the timer bean itself and replaces the fresh one; that fresh object
	 * only matters when the call throws and the catch block fills it.
	 */
	private Result cancelImportJob(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();

			res = serverTimerLocal.cancelImportJob(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("importSetID"), decode));

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}

		return res;
	}

	/**
	 * Lists saved filters for a window; windowID falls back to an empty string and userName to
	 * "-1". Output is one XML line per filter inside a rows element.
	 */
	private Result getFilters(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();

			FiltersResult[] filterResult = filters.getFilters(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("windowID"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("userName"), decode), "-1"));

			res.xmlresult = "<rows>\n";
			if (filterResult != null) {

				for (int i = 0; i < filterResult.length; i++) {
					res.xmlresult += "\t" + filterResult[i].toXML() + "\n";
				}

				res.rows = filterResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Lists the positions of one filter; sessionID and filterID are passed with no fallback value.
	 */
	private Result getFilterPos(HttpServletRequest request, boolean decode, String operationName, Result res) {

		try {
			res = new Result();

			FiltersPosResult[] filterPosResult = filters.getFilterPos(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("filterID"), decode));

			res.xmlresult = "<rows>\n";
			if (filterPosResult != null) {

				for (int i = 0; i < filterPosResult.length; i++) {
					res.xmlresult += "\t" + filterPosResult[i].toXML() + "\n";
				}

				res.rows = filterPosResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Deletes a filter and returns an empty Result on success; on failure the bean's error code
	 * and message are returned instead of data.
	 */
	private Result deleteFilter(HttpServletRequest request, boolean decode, String operationName, Result res) {

		try {
			res = new Result();

			filters.deleteFilter(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("filterID"), decode), ""));

			LOGGER.info(res.xmlresult);
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Deletes one position of a filter; filterID and posID fall back to empty strings.
	 */
	private Result deleteFilterPos(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();

			filters.deleteFilterPos(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("filterID"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("posID"), decode), ""));

			LOGGER.info(res.xmlresult);
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Saves one filter position and returns its XML as a single row. posID falls back to "-1",
	 * tableName to "", sort to "0" and description to "1"; the other fields are passed as decoded.
	 */
	private Result insertUpdateFilterPos(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();

			FiltersPosResult filterPos = filters.insertUpdateFilterPos(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("posID"), decode), "-1"), CASUtils.getBase64Decoded(request.getParameter("filterID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("tableName"), decode), ""), CASUtils.getBase64Decoded(request.getParameter("columnName"), decode), CASUtils.getBase64Decoded(request.getParameter("operator"), decode), CASUtils.getBase64Decoded(request.getParameter("value"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sort"), decode), "0"), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("description"), decode), "1"));

			// A null reply from the bean leaves xmlresult and rows unset, so the client gets no
			// data but also no error code.
			if (filterPos != null) {
				res.xmlresult = filterPos.toXML();
				res.rows = 1;
			}

			LOGGER.info(res.xmlresult);
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;

	}

	/**
	 * Saves a filter and returns its XML as one row. filterID falls back to "-1", label,
	 * description and user to empty strings, and window has no fallback.
	 */
	private Result insertUpdateFilter(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();

			FiltersResult filter = filters.insertUpdateFilter(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("filterID"), decode), "-1"), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("label"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("description"), decode), ""), CASUtils.getBase64Decoded(request.getParameter("window"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("user"), decode), ""));

			if (filter != null) {
				res.xmlresult = filter.toXML();
				res.rows = 1;
			}

			LOGGER.info(res.xmlresult);
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Saves a filter control. ID falls back to "-1", description, searchFilterFlag, sort and
	 * user_name to empty strings.
	 */
	private Result setFilterControl(HttpServletRequest request, boolean decode, String operationName, Result res) {

		try {
			res = new Result();

			FilterControlsResult filterControlResult = filterControl.setFilterControl(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("ID"), decode), "-1"), CASUtils.getBase64Decoded(request.getParameter("controlType"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("description"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("searchFilterFlag"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sort"), decode), ""), CASUtils.getBase64Decoded(request.getParameter("windowID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("user_name"), decode), ""));

			if (filterControlResult != null) {
				// Only the saved control's ID is returned, as bare text in xmlresult rather than
				// as an XML element, with rows set to 1.
				res.xmlresult = filterControlResult.getId();
				res.rows = 1;
			}

			LOGGER.info(res.xmlresult);

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;

	}

	/**
	 * Sets one named property on a control; all four parameters are passed with no fallback and
	 * nothing is returned on success.
	 */
	private Result setControlProp(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();

			filterControl.setControlProp(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("controlID"), decode), CASUtils.getBase64Decoded(request.getParameter("propertyName"), decode), CASUtils.getBase64Decoded(request.getParameter("propertyValue"), decode));

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Lists the property entries of the control given by ID, one XML line each inside a rows
	 * element.
	 */
	private Result getcontrolProp(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			FilterControlsPosResult[] filterControlsPosResult = filterControl.getcontrolProp(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("ID"), decode));

			res.xmlresult = "<rows>\n";
			if (filterControlsPosResult != null) {

				for (int i = 0; i < filterControlsPosResult.length; i++) {
					res.xmlresult += "\t" + filterControlsPosResult[i].toXML() + "\n";
				}

				res.rows = filterControlsPosResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Lists the filter controls of a window; user_name falls back to an empty string.
	 */
	private Result getFilterControls(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();

			FilterControlsResult[] filterControlsResult = filterControl.getFilterControls(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("windowID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("user_name"), decode), ""));

			res.xmlresult = "<rows>\n";
			if (filterControlsResult != null) {

				for (int i = 0; i < filterControlsResult.length; i++) {
					res.xmlresult += "\t" + filterControlsResult[i].toXML() + "\n";
				}

				res.rows = filterControlsResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Streams the database export for a data source as a UTF-8 XML attachment. Unlike the other
	 * handlers it reads sessionID and dataSourceName raw, with no Base64 decoding.
	 */
	private String getXMLfromDB(String result, HttpServletRequest request, HttpServletResponse response, boolean fileoutput, String operationName) throws ServletException, IOException {

		String dataSourceName = request.getParameter("dataSourceName");
		SessionInfo session = null;
		String sessionID = null;

		try {
			// Verifies the caller's session and opens a child session for this export; the child
			// is the one logged out in the finally block below.
			session = connection.verifySession(request.getParameter("sessionID"), dataSourceName, 4).getNewChildSession();

			try {
				sessionID = session.getSessionid();
				String xml = importModule.getXMLfromDB(sessionID, dataSourceName);
				if (xml != null) {

					fileoutput = true;
					// Writing to this stream commits the response, which is what doGet checks
					// afterwards to skip its own output.
					ServletOutputStream out = response.getOutputStream();

					// The download name carries the data source name; for a source called main the
					// file becomes export_standarddb_main.xml.
					String fileName = "export_standarddb_" + dataSourceName + ".xml";

					// The bytes are computed before the headers so that Content-Length is the
					// UTF-8 byte count rather than the character count; an "é" counts as two
					// bytes.
					byte[] bytes = xml.getBytes("UTF-8");

					// Sends both a plain filename and an RFC 5987 filename* value so clients that
					// understand the extended form get the encoded name.
					response.setContentType(FileDownload.getMimeFormat(fileName));
					/* set the file name to the HTTP header */
					response.setHeader("Content-Disposition", "attachment; filename=" + FileDownload.getFileName(fileName) + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(FileDownload.getFileName(fileName)));
					/* set the length of the file */
					response.setContentLength(bytes.length);

					out.write(bytes);

					out.flush();
					out.close();

				} else {
					// A null export gives a warning text instead of a file; doGet writes it as the
					// plain body since no Result exists.
					result = "Warning! Datasource " + dataSourceName + " not available.";
				}
			} finally {
				// Runs whether the export succeeded, returned nothing or threw, so the child
				// session is not left open. Errors from logout are swallowed so they do not
				// replace the export's own outcome.
				if (session != null) {
					try {
						connection.logout(sessionID);
					} catch (Exception e) {
					}
				}
			}
		} catch (ServerException e1) {
			// sessionID is still null in this message when verifySession or getNewChildSession
			// failed, because it is only set after the child session exists.
			e1.printStackTrace();
			result = "Error! " + e1.getMessage() + ", dataSourceName=" + dataSourceName + ", operationName=" + operationName + ", sessionID=" + sessionID;
		}
		return result;
	}

	/**
	 * Returns the XML text produced for an import directly as xmlresult, without a rows wrapper,
	 * and leaves rows unset.
	 */
	private Result getXML(HttpServletRequest request, boolean decode, String operationName, Result res) {

		try {
			res = new Result();

			String xml = importModule.getXML(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("importID"), decode));
			CASUtils.saveExport2File("test.xml", xml);
			res.xmlresult = xml;

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Like cancelImportJob, the timer bean supplies the Result; the fresh object is only used by
	 * the catch block.
	 */
	private Result startImport(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			res = serverTimerLocal.startImport(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("importSetID"), decode));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Deletes a profile; id and client_id fall back to empty strings. Success returns an empty
	 * Result.
	 */
	private Result deleteProfile(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			importModule.deleteProfile(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("client_id"), decode), ""));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Deletes an import method by id; both parameters are passed with no fallback.
	 */
	private Result deleteImpmethod(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			importModule.deleteImpmethod(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Deletes a data source by id, returning an empty Result on success.
	 */
	private Result deleteDatasource(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			importModule.deleteDatasource(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Deletes a task. importSet_id falls back to an empty string and closeconn to "true", so the
	 * bean receives "true" unless the client sends another value.
	 */
	private Result deleteTask(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			importModule.deleteTask(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importSet_id"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("closeconn"), decode), "true"));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Deletes imported data from a target database. importID falls back to "-1" and onlyInActive
	 * to "false".
	 */
	private Result deleteFromTargetDB(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			importModule.deleteFromTargetDB(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("dbName"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importID"), decode), "-1"), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("onlyInActive"), decode), "false"));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Deletes an import set. deleteData falls back to "1", deleteFromTargetDB to "false" and
	 * deleteOnlyInactive to "1"; the flags are strings, so the bean receives exactly these texts.
	 */
	private Result deleteImportSet(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			importModule.deleteImportSet(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("id"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("deleteData"), decode), "1"), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("deleteFromTargetDB"), decode), "false"), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("deleteOnlyInactive"), decode), "1"));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Writes a log entry for an import task; log_data, log_type and importtask_id fall back to
	 * empty strings.
	 */
	private Result insertLog(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			importModule.insertLog(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("log_data"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("log_type"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importtask_id"), decode), ""));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Saves an import method with its three step class names. id falls back to "-1" and the other
	 * fields to empty strings.
	 */
	private Result insertChangeimpmethod(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			importModule.insertChangeimpmethod(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), "-1"), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("name"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("step1class"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("step2class"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("step3class"), decode), ""));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Saves a data source with eleven fields. id falls back to "-1", imp_exp to "0" and the rest
	 * to empty strings; the password value appears masked if this request is logged.
	 */
	private Result insertChangeDatasource(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			importModule.insertChangeDatasource(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), "-1"), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("name"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("connection_string"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("user"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("password"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("db_name"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("imp_exp"), decode), "0"), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("connection_type"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("client_language"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("client"), decode), ""));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	private Result insertChangeTask(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			// This handler logs the request before the call as well, so a failing call logs its
			// parameters twice.
			getRequestLog(request, decode, operationName);
			res = new Result();
			importModule.insertChangeTask(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), "-1"), CASUtils.getBase64Decoded(request.getParameter("import_id"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("data_source_id"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("file_name"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("import_method_id"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sort"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("status"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("task_name"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("target_source_id"), decode), ""));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Saves an import set and returns its ID as bare text with rows 1; the request is logged up
	 * front as in insertChangeTask.
	 */
	private Result insertChangeImportSet(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			getRequestLog(request, decode, operationName);

			res = new Result();

			// id falls back to "-1" and start_date, start_time, country and profile_id to empty
			// strings. The final argument is always an empty string, so no client parameter
			// reaches that position.
			ImpImportsetResult impImportsetResult = importModule.insertChangeImportSet(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), "-1"), CASUtils.getBase64Decoded(request.getParameter("description"), decode), CASUtils.getBase64Decoded(request.getParameter("language"), decode), CASUtils.getBase64Decoded(request.getParameter("client"), decode), CASUtils.getBase64Decoded(request.getParameter("dependent_task"), decode), CASUtils.getBase64Decoded(request.getParameter("start_imm"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("start_date"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("start_time"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("country"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("profile_id"), decode), ""), "");

			if (impImportsetResult != null) {
				res.xmlresult = impImportsetResult.getId();
				res.rows = 1;
			}
			LOGGER.info(res.xmlresult);
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Saves a profile from nineteen decoded parameters; only id has a fallback ("-1"), so every
	 * other missing parameter is passed as whatever the decoder returns for it.
	 */
	private Result insertChangeProfile(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			importModule.insertChangeProfile(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), "-1"), CASUtils.getBase64Decoded(request.getParameter("client_id"), decode), CASUtils.getBase64Decoded(request.getParameter("description"), decode), CASUtils.getBase64Decoded(request.getParameter("imp_language"), decode), CASUtils.getBase64Decoded(request.getParameter("imp_country"), decode), CASUtils.getBase64Decoded(
					request.getParameter("imp_description"), decode), CASUtils.getBase64Decoded(request.getParameter("task_name"), decode), CASUtils.getBase64Decoded(request.getParameter("file_name"), decode), CASUtils.getBase64Decoded(request.getParameter("data_source_id"), decode), CASUtils.getBase64Decoded(request.getParameter("target_data_source_id"), decode), CASUtils.getBase64Decoded(request.getParameter("import_method_id"), decode), CASUtils.getBase64Decoded(request.getParameter("sort"), decode), CASUtils.getBase64Decoded(request.getParameter("status"), decode), CASUtils.getBase64Decoded(request.getParameter("imp_dependent_task"),
					decode), CASUtils.getBase64Decoded(request.getParameter("imp_start_imm"), decode), CASUtils.getBase64Decoded(request.getParameter("start_date"), decode), CASUtils.getBase64Decoded(request.getParameter("start_time"), decode), CASUtils.getBase64Decoded(request.getParameter("label"), decode));
		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Lists profiles, filtered by id, client_id and datasource, which fall back to empty strings;
	 * firstEmpty falls back to "0".
	 */
	private Result getProfile(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			ImpProfileResult[] impProfileResult = importModule.getProfile(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("client_id"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("datasource"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("firstEmpty"), decode), "0"));

			res.xmlresult = "<rows>\n";
			if (impProfileResult != null) {

				for (int i = 0; i < impProfileResult.length; i++) {
					res.xmlresult += "\t" + impProfileResult[i].toXML() + "\n";
				}

				res.rows = impProfileResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Lists countries, optionally narrowed by id, which falls back to an empty string.
	 */
	private Result getCountry(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			CountriesResult[] countryResult = importModule.getCountry(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), ""));

			res.xmlresult = "<rows>\n";
			if (countryResult != null) {

				for (int i = 0; i < countryResult.length; i++) {
					res.xmlresult += "\t" + countryResult[i].toXML() + "\n";
				}

				res.rows = countryResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Lists clients; id falls back to an empty string and firstEmpty to "0".
	 */
	private Result getClient(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			ClientResult[] clientResult = importModule.getClient(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("firstEmpty"), decode), "0"));

			res.xmlresult = "<rows>\n";
			if (clientResult != null) {

				for (int i = 0; i < clientResult.length; i++) {
					res.xmlresult += "\t" + clientResult[i].toXML() + "\n";
				}

				res.rows = clientResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Lists languages, optionally narrowed by id.
	 */
	private Result getLanguage(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			LanguagesResult[] languagesResult = importModule.getLanguage(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), ""));

			res.xmlresult = "<rows>\n";
			if (languagesResult != null) {

				for (int i = 0; i < languagesResult.length; i++) {
					res.xmlresult += "\t" + languagesResult[i].toXML() + "\n";
				}

				res.rows = languagesResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Reports progress entries for an import; importID falls back to "-1".
	 */
	private Result getProgress(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();

			ProgressInfo[] progresses = importModule.getProgress(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("importID"), decode), "-1"));

			res.xmlresult = "<rows>\n";
			if (progresses != null) {

				for (int i = 0; i < progresses.length; i++) {
					ProgressInfo entry = progresses[i];
					// Null entries are skipped, so rows counts only what was written: for entries
					// a, null and b the body has two lines and rows ends at 2.
					if (entry != null) {
						res.xmlresult += "\t" + entry.toXML() + "\n";
						res.rows++;
					}
				}

			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * The bean returns the finished log XML, which becomes xmlresult unchanged.
	 */
	private Result getLog(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			// rows limits the log; absent, it becomes "-1", and -1 is also given to parseInt as
			// its default.
			res.xmlresult = importModule.getXMLLog(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("importID"), decode), CASUtils.parseInt(CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("rows"), decode), "-1"), -1));

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Lists import methods, optionally narrowed by id.
	 */
	private Result getImpmethod(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			ImpImpmethodResult[] impImpmethodResult = importModule.getImpmethod(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), ""));

			res.xmlresult = "<rows>\n";
			if (impImpmethodResult != null) {

				for (int i = 0; i < impImpmethodResult.length; i++) {
					res.xmlresult += "\t" + impImpmethodResult[i].toXML() + "\n";
				}

				res.rows = impImpmethodResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	private Result getComparisonDatasources(HttpServletRequest request, boolean decode, String operationName, Result res) {
		return res;
	}

	/**
	 * Lists data sources; id and export fall back to empty strings and are passed on as given.
	 */
	private Result getDatasource(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			ImpDatasourceResult[] impDatasourceResult = importModule.getDatasource(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("export"), decode), ""));

			res.xmlresult = "<rows>\n";
			if (impDatasourceResult != null) {

				for (int i = 0; i < impDatasourceResult.length; i++) {
					res.xmlresult += "\t" + impDatasourceResult[i].toXML() + "\n";
				}

				res.rows = impDatasourceResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Lists the tasks of an import set. importSetId has no fallback, while id falls back to an
	 * empty string.
	 */
	private Result getTask(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			ImpTaskResult[] impTaskResult = importModule.getTask(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("importSetId"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), ""));

			res.xmlresult = "<rows>\n";
			if (impTaskResult != null) {

				for (int i = 0; i < impTaskResult.length; i++) {
					// toXMLSpecial leaves the element open; the index attribute closes it
					res.xmlresult += "\t" + impTaskResult[i].toXMLSpecial() + "\n";
					// The index is the position in the returned array, so the first task line
					// closes with index="0" and the third with index="2".
					res.xmlresult += "index=\"" + i + "\"/>\n";
				}

				res.rows = impTaskResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Lists import sets; id falls back to an empty string and filter_id to "-1".
	 */
	private Result getImportSet(HttpServletRequest request, boolean decode, String operationName, Result res) {
		try {
			res = new Result();
			ImpImportsetResult[] impImportsetResult = importModule.getImportSet(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"), decode), ""), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("filter_id"), decode), "-1"));

			res.xmlresult = "<rows>\n";
			if (impImportsetResult != null) {

				for (int i = 0; i < impImportsetResult.length; i++) {

					res.xmlresult += "\t" + impImportsetResult[i].toXML() + "\n";
				}

				res.rows = impImportsetResult.length;
			}

			res.xmlresult += "</rows>";

		} catch (ServerException e) {
			getRequestLog(request, decode, operationName);
			LOGGER.error("ServerException caught", e);
			res.resultCode = e.getErrorCode();
			res.errorMessage = e.getLocalizedMessage();

		}
		return res;
	}

	/**
	 * Builds a single log line from every parameter of the request except operationName, which is
	 * logged separately.
	 */
	private void getRequestLog(HttpServletRequest request, boolean decode, String operationName) {
		Enumeration<String> parameters = request.getParameterNames();
		String params = "";
		// Parameters are joined as name=value pairs separated by spaces, each value decoded with
		// the same flag as the request, e.g. "sessionID=abc id=5 ". The password parameter is
		// written as asterisks instead of its value.
		while (parameters.hasMoreElements()) {
			String par = parameters.nextElement();
			// passwords are masked in the log
			if (par != null && !par.equals("operationName"))
				params += par + "=" + ("password".equals(par) ? "***" : CASUtils.getBase64Decoded(request.getParameter(par), decode)) + " ";
		}
		// Logged at info level, so the parameter dump appears next to the error entry that the
		// calling handler writes.
		LOGGER.info("ImportModule Servlett -> operation=" + operationName + ", params -> " + params);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// do nothing
	}

}
