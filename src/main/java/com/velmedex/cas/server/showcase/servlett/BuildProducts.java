/*
 * Serves a GET endpoint that logs in, copies a master document into a temporary document and fills
 * it with products. It then either streams a PDF of that document or redirects the browser to the
 * whiteboard page for it. doGet drives the flow through generateDocument, buildDocument and then
 * generatePDF or openWhitebord. A failing step writes a plain-text error through error. The
 * session and the temporary document are released in doGet's finally block unless the whiteboard
 * path keeps them open, and a request without masterdocumentid only gets an HTML usage page.
 */
package com.velmedex.cas.server.showcase.servlett;

import com.priint.pubserver.util.PubServerUtils;
import com.velmedex.cas.filedownload.FileDownload;
import com.velmedex.cas.server.Constants;
import com.velmedex.server.ejb.amf.AMFLocal;
import com.velmedex.server.ejb.amf.input.ProductBuildItemAMF;
import com.velmedex.server.ejb.connection.ConnectionLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentLocal;
import com.velmedex.server.ejb.placeholder.RecordID;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.activation.DataHandler;
import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class BuildProducts
 */
@WebServlet("/BuildProducts")
public class BuildProducts extends HttpServlet {
	/**
	 * Used only by error, which logs each message it also sends to the client.
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(BuildProducts.class);
	private static final long serialVersionUID = 1L;

	/**
	 * The injected beans split the work: connection logs in and out, document copies, closes,
	 * deletes and renders documents, and amfBean does the layout work on the open document.
	 */
	@EJB
	private ConnectionLocal connection;
	@EJB
	private DocumentLocal document;
	@EJB
	private AMFLocal amfBean;

	public BuildProducts() {
		super();
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Declared outside the try so the finally block can release them; closeSession starts
		// true, so every path cleans up unless a branch clears it.
		SessionInfo session = null;
		String sessionID = null;
		boolean closeSession = true;
		String documentID = null;

		try {
			// products is a pipe-separated list, so "A|B" gives two entries; without the parameter
			// it stays null and nothing is placed. Each absent parameter below falls back to its
			// literal default.
			String[] products = request.getParameter("products") != null ? request.getParameter("products").split("\\|")
					: null;
			String masterdocumentid = request.getParameter("masterdocumentid");
			String templateid = request.getParameter("templateid");
			String pagetemplateid = request.getParameter("pagetemplateid");
			String cscriptid = request.getParameter("cscriptid");
			String type = request.getParameter("type") != null ? request.getParameter("type") : "whitebord";
			String pdfProfileName = request.getParameter("pdfprofile");
			String db = request.getParameter("db") != null ? request.getParameter("db") : "demo";
			String locale = request.getParameter("locale") != null ? request.getParameter("locale") : "en";
			String user = request.getParameter("user") != null ? request.getParameter("user") : "admin";
			String layer = request.getParameter("layer") != null ? request.getParameter("layer") : "en";
			String context = request.getParameter("context") != null ? request.getParameter("context") : "";

			// The master document ID alone decides between a build request and the usage page.
			if (masterdocumentid == null) {
				showServlettInfo(request, response);
			} else {
				// login
				session = connection.login(user, CASUtils.ifnull(request.getParameter("password"), ""), "", "", db, "", locale, 3, false, context);
				sessionID = session.getSessionid();

				// create document
				documentID = generateDocument(sessionID, masterdocumentid);

				// A null ID from the copy is reported as error -4 and nothing is built.
				if (documentID != null) {
					// build document
					boolean done = buildDocument(sessionID, documentID, templateid, pagetemplateid, cscriptid,
							products, layer);

					// Only a successful build produces output. The type check is case-insensitive,
					// so pdf or PDF picks the PDF branch, and any other value, including the
					// default, opens the whiteboard.
					if (done) {
						// generate pdf document
						if (type.toLowerCase().equals("pdf")) {
							// generatePDF returns true on every path, so after a PDF response the
							// finally block still closes the document and logs out.
							closeSession = generatePDF(request, response, sessionID, documentID, pdfProfileName);
						}
						// open whitebord
						else {
							closeSession = false; // the whiteboard goes on with the session and the document
							openWhitebord(request, response, sessionID, documentID, locale, user);
						}
					} else {
						error(request, response, "Error [-5]: It was not possible to build products.");
					}

				} else {
					error(request, response, "Error [-4]: It was not possible to create the Document.");
				}
			}
		} catch (Exception e) {
			// Any exception, a failed login included, is reported as error -100 with its message,
			// and the finally block still runs.
			error(request, response, "Error [-100]: " + e.getMessage());
		} finally {
			// Cleanup needs a successful login and a session the whiteboard did not keep. The file
			// is deleted only if closing the document reports success. Each step swallows its own
			// exception, so logout still runs when closing fails.
			if (closeSession && session != null) {
				try {
					if (documentID != null) {
						if (document.close(sessionID, documentID))
							document.deleteFile(sessionID, documentID);
					}
				} catch (Exception e) {
				}
				try {
					connection.logout(sessionID);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Renders the temporary document to PDF with spreads off and sends it as an attachment named
	 * after the session ID. A null handler or null bytes give error -3 instead of a download.
	 * closeSession is never changed, so the caller always cleans up.
	 */
	private boolean generatePDF(HttpServletRequest request, HttpServletResponse response, String sessionID,
			String documentID, String pdfProfileName) throws ServerException, IOException {
		boolean closeSession = true;

		String options = "spreads:false;";

		byte[] pdf = null;
		DataHandler data = null;
		// A missing profile, or a value made of just two double-quote characters, selects the
		// empty profile name.
		if (pdfProfileName == null || pdfProfileName.equals("\"\"")) {
			data = document.generatePDF(sessionID, documentID, "", options);
		} else {
			data = document.generatePDF(sessionID, documentID, pdfProfileName, options);
		}

		if (data != null) {
			pdf = CASUtils.getBytes(data);
		}

		if (pdf != null) {
			ServletOutputStream out = response.getOutputStream();
			String fileName = sessionID + ".pdf";
			// Set the MIME type for the returned PDF file.
			response.setContentType(FileDownload.getMimeFormat(fileName));
			// The file name goes out twice: once plainly and once in the UTF-8 extended form,
			// after the ASCII conversion.
			response.setHeader("Content-Disposition", "attachment; filename=" + FileDownload.getFileName(fileName)
					+ "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(FileDownload.getFileName(fileName)));
			// The length is set from the byte count before writing. The stream is closed after
			// flushing, so nothing more can be added to this response.
			response.setContentLength(pdf.length);
			out.write(pdf);
			out.flush();
			out.close();
		} else {
			error(request, response, "Error [-3]: It was not possible to create requested PDF Document.");
		}
		return closeSession;
	}

	/**
	 * Puts the session, document, user and locale in the page fragment as Base64 values, followed
	 * by fixed pre-encoded parameters, and redirects there. The session and document stay open
	 * because doGet cleared closeSession before calling this.
	 */
	private void openWhitebord(HttpServletRequest request, HttpServletResponse response, String sessionID,
			String documentID, String locale, String user) throws IOException {
		// redirect
		String url = "/PublicationsGUI/#sessionid=" + CASUtils.getBase64Encoded(sessionID) + "&" + "documentid="
				+ CASUtils.getBase64Encoded(documentID) + "&" + "user=" + CASUtils.getBase64Encoded(user) + "&"
				+ "locale=" + CASUtils.getBase64Encoded(locale)
				+ "&ispath=ZmFsc2U=&indesign=b25saW5l&width=bnVsbA==&height=bnVsbA==&pageCount=MA==&firstPageSeq=MA==&documentName=dGVtcC5pbmRk";
		String requestURI = request.getRequestURI();
		try {
			// The target is the request URI cut just before /CometServer, plus the page path; for
			// example /app/CometServer/BuildProducts becomes /app/PublicationsGUI/#... The URI is
			// expected to contain /CometServer.
			response.sendRedirect(requestURI.substring(0, requestURI.indexOf("/CometServer")) + url);
		} catch (IOException e) {
			error(request, response, "Error [-6]: Cannot redirect to Whiteboard Page.");
		}

	}

	/**
	 * Runs its steps in this order: an optional page template for page 0, the active layer, the
	 * product spread build, then an optional script. Failures in the layer or script step are
	 * printed and ignored. A ServerException from the page template or spread build returns false,
	 * which doGet reports as error -5.
	 */
	private boolean buildDocument(String sessionID, String documentID, String templateid, String pagetemplateid,
			String cscriptid, String products[], String layer) {
		ProductBuildItemAMF[] productsAMF = getProducts(products, templateid);

		try {

			if (pagetemplateid != null) {
				amfBean.pageSetTemplateID(sessionID, documentID, "0", pagetemplateid, ""); // pageID
			}
			try {
				// doGet already defaults layer to en before passing it in.
				amfBean.document_setActiveLayer(sessionID, documentID, layer != null ? layer : "en");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// With no products parameter the array is null and the spread build is skipped, but
			// the method still returns true.
			if (productsAMF != null)
				amfBean.spreadBuild(sessionID, documentID, "0", productsAMF, "", false); // pageID

			if (cscriptid != null) {
				try {
					// A non-numeric script ID throws NumberFormatException, which this inner catch
					// prints and ignores.
					amfBean.documentExecCscript(sessionID, documentID, Integer.parseInt(cscriptid), "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (ServerException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Turns each product token into a build item numbered 1, 2, 3 under parent 0, all placed with
	 * the same template ID. A token containing a comma is parsed as a full record ID. Any other
	 * token becomes the string ID, with id1 set to 1 and id2 and id3 set to 0. For example,
	 * ABC|5,0,0 gives item 1 with string ID ABC and item 2 with IDs from RecordID.parseString. A
	 * null input returns null.
	 */
	private ProductBuildItemAMF[] getProducts(String[] products, String templateid) {
		ProductBuildItemAMF[] productsList = null;
		if (products != null) {
			productsList = new ProductBuildItemAMF[products.length];
			int i = 0;
			for (String prod : products) {
				ProductBuildItemAMF itemAMF = new ProductBuildItemAMF();
				itemAMF.setItemID((i + 1) + "");
				itemAMF.setParentItemID("0");
				if (prod.contains(",")) {
					RecordID recid = RecordID.parseString(prod);
					itemAMF.setId1(recid.getId1() + "");
					itemAMF.setId2(recid.getId2() + "");
					itemAMF.setId3(recid.getId3() + "");
					itemAMF.setStringID(recid.getStringID());
				} else {
					itemAMF.setId1(1 + "");
					itemAMF.setId2("0");
					itemAMF.setId3("0");
					itemAMF.setStringID(prod);
				}

				itemAMF.setPageItemID(templateid);
				productsList[i] = itemAMF;
				i++;
			}
		}

		return productsList;
	}

	/**
	 * Makes a temporary copy of the master document in this session and returns its ID; doGet
	 * treats a null result as failure.
	 */
	private String generateDocument(String sessionID, String masterdocumentid) throws ServerException {
		return document.tmpCopy(sessionID, masterdocumentid);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	}

	/**
	 * Appends the client host, address, URL and browser type to the message, then sends it as a
	 * no-cache plain-text response. The finally block logs whatever result holds, so if gathering
	 * client details throws, the bare message is still logged.
	 */
	private void error(HttpServletRequest request, HttpServletResponse response, String errorMessge) throws IOException {
		String result = errorMessge;
		try {
			result += " Request from " + request.getRemoteHost() + " host, address: " + getRemoteAddress(request)
					+ ", url:" + request.getRequestURL() + ", browser=" + FileDownload.getBrowserType(request);
			PrintWriter out = response.getWriter();
			response.setContentType("text/plain");
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
			out.println(result);
		} finally {
			LOGGER.error(result);
		}
	}

	private String getRemoteAddress(HttpServletRequest request) {
		String result = request.getRemoteAddr();
		if (result.equals("0:0:0:0:0:0:0:1%0"))
			result = "127.0.0.1";
		return result;
	}

	/**
	 * Applies the same mapping to the server's own address, which the usage page uses to build its
	 * URLs.
	 */
	private String getLocalAddress(HttpServletRequest request) {
		String result = request.getLocalAddr();
		if (result.equals("0:0:0:0:0:0:0:1%0"))
			result = "127.0.0.1";
		return result;
	}

	/**
	 * Writes an HTML page with the release number, this servlet's URL from the local address and
	 * port, client details, the current time and an example query, then closes the writer.
	 */
	private void showServlettInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter out = response.getWriter();
		response.setContentType("text/html");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);

		out.println("<html>");
		out.println("<b>Build Products&nbsp;(V" + Constants.RELEASE + ")</b>&nbsp;</br>");
		out.println("<i>http://" + getLocalAddress(request) + ":" + request.getLocalPort() + "/CometServer"
				+ "/BuildProducts</i></br></br>");
		out.println("<i>Request from " + request.getRemoteHost() + " host, address: " + getRemoteAddress(request)
				+ "</i></br>");
		out.println("<i>browser=" + FileDownload.getBrowserType(request) + "</i></br>");
		out.println((new Date()) + "</br></br>");
		out.println("<b>Usage:</b>");
		out.println("<b>http://" + getLocalAddress(request) + ":" + request.getLocalPort()
				+ "/CometServer/BuildProducts?products=prod1id|prod2id&templateID=2344&masterDocumentID=1&cscriptID=123&pagetemplateid=123&type=whiteboard|pdf&pdfprofile=myPDFProfle&db=demo&locale=de&user=admin&password=&layer=en&context=en</b>");
		out.println("</html>");
		out.flush();
		out.close();
	}

}
