/*
 * Serves GET requests that turn a stored document into a PDF and send it back as a download. doGet
 * decodes the request parameters (Base64 unless base64=no) and resolves the requested file under
 * the directory from getDocumentPath. It checks that file with isInsideDirectory and reads it. It
 * then logs in a server session, uploads the bytes under a temporary ID, optionally runs a script,
 * generates the PDF, closes and deletes the temporary document, and logs out in a finally block.
 * Each failure path reports its own negative code through the inherited error method, and doPost
 * writes nothing.
 */
package com.velmedex.cas.server.summit.servlet;

import com.priint.pubserver.util.PubServerUtils;
import com.velmedex.cas.filedownload.FileDownload;
import com.velmedex.cas.server.servlet.CometServlet;
import com.velmedex.server.ejb.connection.ConnectionLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentLocal;
import com.velmedex.server.ejb.indesignserver.Comet;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet provides service specific for Summit application.
 */
@WebServlet("/Summit")
public class Summit extends CometServlet {
	// #####################
	// STATIC VARIABLES:
	// #####################
	/**
	 * The static logger attribute.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(Summit.class);

	private static final long serialVersionUID = 6591964515242699494L;

	// ##########################
	// VARIABLES AND ATTRIBUTES:
	// ##########################
	/**
	 * DocumentBean object.
	 */
	@EJB
	private DocumentLocal document;
	/**
	 * Server settings.
	 */
	@EJB
	private InDesignServerSettings settings;
	/**
	 * ConnectionBean object.
	 */
	@EJB
	private ConnectionLocal connection;

	// #############
	// CONSTRUCTOR:
	// #############
	/**
	 * The default constructor.
	 */
	public Summit() {
		super();
	}

	// ####################
	// OVERRIDDEN METHODS:
	// ####################
	/**
	 * @see CometServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The flag lives on the shared servlet instance, so it is reset per request to keep an
		// earlier request's state from carrying over.
		this.errorOccured = false;
		// Decoding is the default: only the exact value "no" turns it off, so "No" or any other
		// value still decodes.
		boolean decode = true;
		if (request.getParameter("base64") != null) {
			if (request.getParameter("base64").equals("no")) {
				decode = false;
			} else {
				decode = true;
			}
			// The parameter dump runs only when a base64 parameter is present; each value is
			// decoded with the same setting and shown as empty when absent.
			LOGGER.error("Summit SERVLETT params: ");
			Enumeration<String> params = request.getParameterNames();
			int i = 1;
			while (params.hasMoreElements()) {
				String param = params.nextElement();
				LOGGER.error("   " + i + " -> " + param + " = "
						+ CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter(param), decode), ""));
				i++;
			}
		}
		String operationName = CASUtils
				.ifnull(CASUtils.getBase64Decoded(request.getParameter("operationName"), decode), "");
		if (operationName != null) {
			// Only "getPDF" is handled; any other operation name, including an empty one, ends in
			// error -2.
			if (operationName.equals("getPDF")) {
				String documentPath = this.getDocumentPath();
				String file = documentPath;
				// The separator is added only when missing, so "/srv/docs" with file "x/y" and
				// "/srv/docs/" with the same file both give "/srv/docs/x/y".
				if (!file.endsWith("/") && !file.endsWith("\\")) {
					file += "/";
				}
				file += CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("file"), decode), "");
				File myDoc = new File(file);
				// All four checks must pass, otherwise error -3: the lowercased name ends with the
				// renderer file type, the canonical path is inside the document directory, the
				// file exists and it is a regular file. An IOException from isInsideDirectory
				// leaves doGet uncaught, since it is outside the try.
				if (file.toLowerCase().endsWith(this.settings.getRendererFileType())
						&& isInsideDirectory(new File(documentPath), myDoc) && myDoc.exists() && myDoc.isFile()) {
					String pdfProfile = CASUtils
							.ifnull(CASUtils.getBase64Decoded(request.getParameter("pdfProfile"), decode), "");
					byte[] data = CASUtils.getBytes(myDoc);
					// The whole file is read into memory, and a zero-length file gives error -4
					// without any login.
					if (data.length > 0) {
						SessionInfo session = null;
						try {
							// The db parameter falls back to "summit"; session starts as null so
							// the finally block can tell whether login succeeded.
							session = this.connection.loginLocal("admin", "", "",
									CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("db"), decode),
											"summit"),
									"", true, "", 2, "");
							// The temporary ID is the session ID with the file type appended, e.g.
							// session "s1" and type "t" give "s1t", so each session uploads under
							// its own ID.
							String tmpDocumentID = session.getSessionid() + this.settings.getRendererFileType();
							this.document.upload(session.getSessionid(), tmpDocumentID, data);
							// Success of the upload is confirmed by asking whether the document
							// exists; if not, error -5 is reported.
							boolean isUploaded = this.document.documentExists(session.getSessionid(), tmpDocumentID);
							if (isUploaded) {
								String synchronize = CASUtils
										.ifnull(CASUtils.getBase64Decoded(request.getParameter("synchronize"), decode),
												"0");
								// "1" matches exactly, while "yes" and "true" match in any case;
								// the default "0" skips the script call.
								if (synchronize.equals("1") || synchronize.toLowerCase().equals("yes")
										|| synchronize.toLowerCase().equals("true")) {
									this.document.execCScript(session.getSessionid(), tmpDocumentID,
											25, "", Comet.DEFAULT_PDF_PROFILE);
								}
								// The PDF bytes are taken before the temporary document is closed
								// and deleted below.
								byte[] pdf = CASUtils.getBytes(this.document.generatePDF(session.getSessionid(),
										tmpDocumentID, pdfProfile, ""));
								try {
									boolean closed = this.document.closeSynchronized(session.getSessionid(),
											tmpDocumentID);
									LOGGER.error("Summit SERVLETT closing tmp document (" + tmpDocumentID
											+ ")... result=" + closed);
									Thread.sleep(100L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								} finally {
									// Deletion sits in finally so the temporary document is
									// removed even when the pause is interrupted.
									boolean deleted = this.document.deleteFile(session.getSessionid(), tmpDocumentID);
									LOGGER.error("Summit SERVLETT deleting tmp document (" + tmpDocumentID
											+ ")... result=" + deleted);
								}
								// A null result from PDF generation is reported as error -6
								// instead of sending a response body.
								if (pdf != null) {
									LOGGER.error("Summit SERVLETT sending pdf (" + myDoc.getAbsolutePath() + "):"
											+ pdf.length + " bytes, sessionid:" + session.getSessionid());
									ServletOutputStream out = response.getOutputStream();
									if (out != null) {
										// The download name is the decoded file parameter plus
										// ".pdf", e.g. "a/b.x" becomes "a/b.x.pdf"; the header
										// carries a plain filename and a filename* form built from
										// its ASCII conversion.
										String fileName = CASUtils.getBase64Decoded(request.getParameter("file"),
												decode) + ".pdf";
										response.setContentType(FileDownload.getMimeFormat(fileName));
										response.setHeader("Content-Disposition",
												"attachment; filename=" + FileDownload.getFileName(fileName)
														+ "; filename*=UTF-8''"
														+ PubServerUtils
																.convertToASCIIString(FileDownload.getFileName(fileName)));
										// The length is set from the byte array before writing,
										// and the stream is closed once the bytes are flushed.
										response.setContentLength(pdf.length);
										out.write(pdf);
										out.flush();
										out.close();
									}
								} else {
									this.error(request, response,
											"Error [" + -6
													+ "]: It was not possible to create requested PDF Document from "
													+ CASUtils.getBase64Decoded(request.getParameter("file"), decode)
													+ " document.");
								}
							} else {
								// This message shows the file parameter undecoded, unlike the
								// decoded value used to locate the file.
								this.error(request, response, "Error [" + -5 + "]: "
										+ "File (" + CASUtils
												.ifnull(
														CASUtils.getBase64Decoded(request
																.getParameter("file"), false), "")
										+ ")" + " has not been registered on CometServer under '" + tmpDocumentID
										+ "' id.");
							}
						} catch (ServerException e) {
							// Server-side failures report -7 and all other exceptions -8, each
							// with the extracted stack trace appended.
							this.error(request, response,
									"Error [" + -7 + "]: ServerException: " + e.getLocalizedMessage() + "\n"
											+ this.extractStackTrace(e));
						} catch (Exception e) {
							this.error(request, response,
									"Error [" + -8 + "]: Exception: " + e.getLocalizedMessage() + "\n"
											+ this.extractStackTrace(e));
						} finally {
							// The login itself may have failed, leaving no session to close
							if (session != null) {
								try {
									this.connection.logout(session.getSessionid());
								} catch (ServerException e) {
									// A failed logout is reported as -9, after any earlier error
									// from the same request.
									this.error(request, response, "Error [" + -9 + "]: Exception: "
											+ e.getLocalizedMessage() + "\n" + this.extractStackTrace(e));
								}
							}
						}
					} else {
						this.error(request, response,
								"Error [" + -4 + "]: " + "File (" + CASUtils
										.ifnull(
												CASUtils.getBase64Decoded(
														request.getParameter("file"), false), "")
								+ ")" + " is empty.");
					}
				} else {
					this.error(request, response,
							"Error [" + -3 + "]: " + "Wrong filename ("
									+ CASUtils.ifnull(
											CASUtils.getBase64Decoded(request.getParameter("file"), false), "")
									+ ").");
				}
			} else {
				this.error(request, response, "Error [" + -2 + "]: " + "Wrong request.");
			}
		} else {
			// Reached only when operationName is null after the ifnull fallback.
			this.error(request, response, "Error [" + -1 + "]: " + "Wrong request.");
		}
	}

	/**
	 * @see CometServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	// ###############
	// PRIVATE METHODS:
	// ###############
	/**
	 * Checks whether the given file lies within the given directory.
	 * 
	 * @param directory the base directory
	 * @param candidate the file to check
	 * @return true if the file is located inside the directory
	 * @throws IOException if a canonical path cannot be resolved
	 */
	private static boolean isInsideDirectory(File directory, File candidate) throws IOException {
		// Canonical paths resolve "." and "..", so "docs/../etc/x" is compared by where it really
		// points.
		String basePath = directory.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			// The trailing separator keeps a sibling such as "/docs2/x" from matching base
			// "/docs"; the check compares against "/docs/".
			basePath += File.separator;
		}
		return candidate.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Gets document path.
	 * 
	 * @return the document path
	 */
	private String getDocumentPath() {
		// The default directory is also the fallback value for the summit/summitDocuments
		// property, so a missing property yields the same path.
		File documentroot = new File(this.settings.getDocumentRootPath() + "/SummitDocuments");
		File summitdocroot = new File(
				this.settings.getPropertyValue("summit", "summitDocuments", documentroot.getAbsolutePath()));
		// Equal absolute paths mean no custom directory is in effect, so the default branch
		// handles creation.
		if (summitdocroot.getAbsolutePath().equals(documentroot.getAbsolutePath())) {
			// No summitDocuments property set, or it points to the default directory:
			if (documentroot.exists()) {
				// Permissions are set on every call, whether the directory already existed or was
				// just created.
				CASUtils.chmod777(documentroot);
			} else {
				if (documentroot.mkdirs()) {
					CASUtils.chmod777(documentroot);
				}
			}
			// The default path is returned even if mkdirs failed; the later exists check then
			// fails with error -3.
			return documentroot.getAbsolutePath();
		} else {
			// A custom summitDocuments directory is configured:
			if (summitdocroot.exists()) {
				CASUtils.chmod777(summitdocroot);
				return summitdocroot.getAbsolutePath();
			} else {
				if (summitdocroot.mkdirs()) {
					CASUtils.chmod777(summitdocroot);
					return summitdocroot.getAbsolutePath();
				}
				// A custom directory that cannot be created falls back to the default path, which
				// this branch neither creates nor checks.
				return documentroot.getAbsolutePath();
			}
		}
	}

}
