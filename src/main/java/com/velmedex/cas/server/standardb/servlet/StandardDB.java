/*
 * Dispatches a GET request to one StandardDBLocal call, chosen by the operationName parameter, and
 * returns that call's Result as XML. The response is gzip-compressed when the client accepts it.
 * Parameters are Base64-decoded unless base64=no, and optional ones get defaults through
 * CASUtils.ifnull. An unknown or missing operation yields an error text naming the operation and
 * the caller.
 */
package com.velmedex.cas.server.standardb.servlet;

import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.standarddb.StandardDBLocal;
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
 * Servlet implementation class StandardDB
 */
@WebServlet("/StandardDB")
public class StandardDB extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 3293571670735820843L;

	/**
	 * operationName must match one of these names exactly, case included; getList4Tree has no case
	 * in doGet and falls to the default branch.
	 */
	enum operations {
		getList4Tree, insertSelectedItem, getAllFindStatments, getTemplates, getTemplatesWithPreviews,
		getPageTemplatesWithPreviews, getGridsWithPreviews, getPlaceholderName, compareStructures
	}

	@EJB
	private StandardDBLocal standardDB;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public StandardDB() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Only the exact value no turns decoding off; any other value, or none, keeps Base64
		// decoding for every parameter.
		boolean decode = true;
		if (request.getParameter("base64") != null && request.getParameter("base64").equals("no"))
			decode = false;

		String operationName = CASUtils.getBase64Decoded(request.getParameter("operationName"), decode);

		// init result
		String result = "Error!!! Unknown operation [" + operationName + ", base64=" + request.getParameter("base64")
				+ "] from " + request.getRemoteHost() + " host (address: " + request.getRemoteAddr() + ")\n"
				+ request.getRequestURL();
		// res stays null only when operationName is absent; the error text is then sent as is,
		// without the XML headers.
		Result res = null;

		if (operationName != null) {
			operations operation = null;
			try {
				// valueOf throws IllegalArgumentException for an unknown name. That case wraps the
				// error text in a Result with code -1, so it still goes out as XML.
				operation = operations.valueOf(operationName);
			} catch (IllegalArgumentException e) {
				// unknown operation name
				res = new Result(result, -1);
			}
			if (operation != null) {
			switch (operation) {
			// selectionID falls back to the session ID; the record IDs, sort and template ID
			// default to 0, and stringID to empty.
			case insertSelectedItem:
				// call standardDB service
				res = standardDB.insertSelectedItem(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("selectionID"), decode),
								CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode)),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id1"), decode), "0"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id2"), decode), "0"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id3"), decode), "0"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("stringID"), decode), ""),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sort"), decode), "0"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("templateID"), decode), "0"));
				break;
			case getAllFindStatments:
				// call standardDB service
				res = standardDB.getAllFindStatments(
						CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("classID"), decode), "3"));
				break;
			// The two template operations differ only in their fixed arguments: this one passes a
			// choose-template label and 0, the preview variant an empty label and 1.
			case getTemplates:
				// call standardDB service
				res = standardDB.getTemplates(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
						"- choose template -", "0", CASUtils.getBase64Decoded(request.getParameter("search"), decode));
				break;
			case getTemplatesWithPreviews:
				// call standardDB service
				res = standardDB.getTemplates(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), "",
						"1", CASUtils.getBase64Decoded(request.getParameter("search"), decode));
				break;
			case getPageTemplatesWithPreviews:
				// call standardDB service
				res = standardDB.getPageTemplates(
						CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), "", "1",
						CASUtils.getBase64Decoded(request.getParameter("search"), decode));
				break;
			case getGridsWithPreviews:
				// call standardDB service
				res = standardDB.getGrids(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), "", "1",
						CASUtils.getBase64Decoded(request.getParameter("search"), decode));
				break;
			case getPlaceholderName:
				// call standardDB service
				res = standardDB.getPlaceholderName(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
						CASUtils.getBase64Decoded(request.getParameter("placeholderID"), decode));
				break;
			// Passes both session IDs and two records: the first from id1 to id3, stringID and
			// label, the second from id1_2 to id3_2 and label_2. The panel statement ID defaults
			// to 55 and the second label to Compare Results.
			case compareStructures:
				// call standardDB service
				res = standardDB.compareStructures(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
						CASUtils.getBase64Decoded(request.getParameter("sessionID2"), decode),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("panelstatmentID"), decode),
								"55"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id1"), decode), "0"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id2"), decode), "0"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id3"), decode), "0"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("stringID"), decode), ""),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("label"), decode), ""),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id1_2"), decode), "0"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id2_2"), decode), "0"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id3_2"), decode), "0"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("label_2"), decode),
								"Compare Results"),
						CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("image_url"), decode), ""));
				break;
			// Reached by enum names without a case, such as getList4Tree.
			default:
				// error
				res = new Result(result, -1);
				break;
			}
			}
		}

		// build response
		if (res != null) {
			// These headers are set only when a Result exists, and its XML then replaces the error
			// text as the body.
			response.setContentType("Application/xml; charset=UTF-8");
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
			result = new String(res.toXML().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
		}

		// use gzip encoding
		String encoding = request.getHeader("Accept-Encoding");
		// Any Accept-Encoding containing gzip, such as "gzip, deflate", selects compression. That
		// body is the UTF-8 bytes of result with no trailing newline, while the plain path's
		// println adds one.
		if (encoding != null && encoding.indexOf("gzip") >= 0) {
			response.setHeader("Content-Encoding", "gzip");
			OutputStream o = response.getOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(o);
			try {
				gz.write(result.getBytes(StandardCharsets.UTF_8));
			} finally {
				// Closing in finally writes the gzip trailer even if the write throws.
				gz.close();
			}
			o.close();
		} else {
			PrintWriter out = response.getWriter();
			out.println(result);
			out.flush();
			out.close();
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	}

}
