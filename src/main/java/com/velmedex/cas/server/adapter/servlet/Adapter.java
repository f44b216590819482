package com.velmedex.cas.server.adapter.servlet;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;
import com.priint.pubserver.util.PubServerUtils;
import com.velmedex.cas.filedownload.FileDownload;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentLocal;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.page.PageLocal;
import com.velmedex.server.exception.InvalidSessionException;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.activation.DataHandler;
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
 * Servlet implementation class Adapter
 */
@WebServlet("/Adapter")
public class Adapter extends HttpServlet implements Servlet {
	/**
	 * Logger instance.
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(Adapter.class);
	/**
	 * Document EJB
	 */
	@EJB
	private DocumentLocal document;
	/**
	 * Page EJB
	 */
	@EJB
	private PageLocal page;
	/**
	 * Settings EJB
	 */
	@EJB
	private InDesignServerSettings settings;

	static final long serialVersionUID = 1L;
	
	/**
	 * Constant names must match the operationName parameter exactly, since doGet resolves it with
	 * valueOf.
	 */
	enum operations {
		getPDF, getINDD, getJPEG
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {


		// Any base64 value other than "yes" leaves decoding off for the remaining parameters.
		// operationName is always passed with false, whatever this flag says.
		boolean decode = false;
		if (request.getParameter("base64") != null) {
			if (request.getParameter("base64").equals("yes")) {
				decode = true;
			} else {
				decode = false;
			}
		}

		String operationName = CASUtils.ifnull(
				CASUtils.getBase64Decoded(request.getParameter("operationName"), false), "");
		operations operation = null;
		try {
			operation = operations.valueOf(operationName);
		} catch (IllegalArgumentException e) {
			// no such operation: a wrong request
		}
		
		if (operation != null) {
			String sessionID = CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode);
			String documentID = CASUtils.getBase64Decoded(request.getParameter("documentID"), decode);
			String width = CASUtils.getBase64Decoded(request.getParameter("width"), decode);
			String height = CASUtils.getBase64Decoded(request.getParameter("height"), decode);
			
			// call operation
			switch (operation) {

			case getPDF:
				// getPDF takes sessionID before documentID; getINDD and getJPEG take them the
				// other way round.
				getPDF(request, response, sessionID, documentID, width, height);
				break;

			case getINDD:
				getINDD(request, response, documentID, sessionID, width, height);
				break;

			case getJPEG:
				getJPEG(request, response, documentID, sessionID, width, height);
				break;
			default:
				break;

			}
		} else {			
			error(request, response, "Error [-4]: Wrong request.");
		}
	}

	/**
	 * Writes a JPEG preview of the first page of the document to the response.
	 * 
	 * @param request
	 * @param response
	 * @param documentID
	 * @param sessionID
	 * @param width
	 * @param height
	 * @throws IOException 
	 */
	private void getJPEG(HttpServletRequest request,
			HttpServletResponse response, String documentID, String sessionID, String width, String height) throws IOException {

		// closeDocument also marks that a resized temporary copy is in use. Only then is the copy
		// closed and the file name given a size suffix, e.g. document 42 at width 100 and height
		// 200 becomes "42_w100_h200.jpeg".
		boolean closeDocument = true;
		String tmpDocumentID = documentID;

		// adapt a temporary copy only if width and height are given
		if ((width!=null) && (!width.equals("")) && (height!=null) && (!height.equals(""))) {
			tmpDocumentID = adaptDocument(documentID, sessionID, width, height);
		} else {
			closeDocument = false;
		}

		// A null ID, from a failed copy or from a missing documentID, is a wrong request.
		if (tmpDocumentID != null) {
			DataHandler jpeg = null;
			try {
				try {
					// default: the page with index 0 will be returned
					jpeg = page.getPreview(sessionID, tmpDocumentID, 0, 300.0, null);
					if (jpeg != null) {
						ServletOutputStream out = response.getOutputStream();
						byte[] data = CASUtils.getBytes(jpeg);
						String fileName = null;
						if (closeDocument) {
							fileName = documentID + "_w" + width + "_h" + height + ".jpeg";
						} else {
							fileName = documentID + ".jpeg";
						}
						response.setContentType(FileDownload.getMimeFormat(fileName));
						response.setHeader("Content-Disposition", "attachment; filename=" + FileDownload.getFileName(fileName) + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(FileDownload.getFileName(fileName)));
						response.setContentLength(data.length);
						out.write(data);
						out.flush();
						out.close();
					} else {
						error(request, response, "Error [-3]: It was not possible to create requested PDF Document.");
					}
				} catch (ServerException e) {
					LOGGER.error("Adapter.getINDD: [" + e.getErrorCode()
							+ "]: " + e.getLocalizedMessage() + ", cause="
							+ e.getCause(), e);
					error(request, response, "Error [" + e.getErrorCode()
							+ "]: " + e.getLocalizedMessage()
							+ extractStackTrace(e));
				}
			} finally {
				// the temporary copy is closed once the answer is written, or has failed
				if (closeDocument) {
					closeTemporaryCopy(sessionID, tmpDocumentID);
				}
			}
		} else {
			error(request, response, "Error [-4]: Wrong request.");
		}
	}

	/**
	 * Saves the document and writes it to the response.
	 * 
	 * @param request
	 * @param response
	 * @param documentID
	 * @param sessionID
	 * @param width
	 * @param height
	 * @throws IOException
	 */
	private void getINDD(HttpServletRequest request,
			HttpServletResponse response, String documentID, String sessionID, String width, String height)
			throws IOException {

		boolean closeDocument = true;
		String tmpDocumentID = documentID;

		// adapt a temporary copy only if width and height are given
		if ((width!=null) && (!width.equals("")) && (height!=null) && (!height.equals(""))) {
			tmpDocumentID = adaptDocument(documentID, sessionID, width, height);
		} else {
			closeDocument = false;
		}
		
		if (tmpDocumentID != null) {
			byte[] indd = null;
			try {
				try {
					// When save returns false, the error of an empty download is written.
					boolean saved = document.save(sessionID, tmpDocumentID);
					if (saved) {
						try {
							// Gives the save half a second before the file is downloaded; an
							// interrupt only cuts the pause short.
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						// download the saved document
						DataHandler data = document.download(sessionID, tmpDocumentID);
						if (data != null) {
							indd = CASUtils.getBytes(data);
						}	
						if (indd != null) {
							ServletOutputStream out = response.getOutputStream();
							String fileName = null;
							if (closeDocument) {
								// The renderer file type is appended directly, so any dot must be
								// part of the setting.
								fileName = documentID + "_w" + width + "_h" + height + settings.getRendererFileType();
							} else {
								fileName = documentID + settings.getRendererFileType();
							}							
							response.setContentType(FileDownload.getMimeFormat(fileName));
							response.setHeader("Content-Disposition", "attachment; filename=" + FileDownload.getFileName(fileName) + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(FileDownload.getFileName(fileName)));
							response.setContentLength(indd.length);
							out.write(indd);
							out.flush();
							out.close();
						} else {
							error(request, response, "Error [-2]: It was not possible to create requested PDF Document.");
						}
					} else {
						error(request, response, "Error [-2]: It was not possible to create requested PDF Document.");
					}
				} catch (ServerException e) {
					LOGGER.error("Adapter.getINDD: [" + e.getErrorCode()
							+ "]: " + e.getLocalizedMessage() + ", cause="
							+ e.getCause(), e);
					error(request, response, "Error [" + e.getErrorCode()
							+ "]: " + e.getLocalizedMessage()
							+ extractStackTrace(e));
				}
			} finally {
				// the temporary copy is closed once the answer is written, or has failed
				if (closeDocument) {
					closeTemporaryCopy(sessionID, tmpDocumentID);
				}
			}
		} else {
			error(request, response, "Error [-4]: Wrong request.");
		}
	}

	/**
	 * Generates a PDF of the document and writes it to the response.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void getPDF(HttpServletRequest request,
			HttpServletResponse response, String sessionID, String documentID,
			String width, String height) throws IOException {

		boolean closeDocument = true;
		String tmpDocumentID = documentID;

		// adapt a temporary copy only if width and height are given
		if ((width!=null) && (!width.equals("")) && (height!=null) && (!height.equals(""))) {
			tmpDocumentID = adaptDocument(documentID, sessionID, width, height);
		} else {
			closeDocument = false;
		}
		
		if (tmpDocumentID != null) {
			byte[] pdf = null;
			try {
				try {
					String options = "";
					// generate the PDF
					DataHandler data = document.generatePDF(sessionID, tmpDocumentID, "", options);
					if (data != null) {
						pdf = CASUtils.getBytes(data);
					}
					if (pdf != null) {
						ServletOutputStream out = response.getOutputStream();
						String fileName = null;
						if (closeDocument) {
							fileName = documentID + "_w" + width + "_h" + height + ".pdf";
						} else {
							fileName = documentID + ".pdf";
						}
						response.setContentType(FileDownload.getMimeFormat(fileName));
						response.setHeader("Content-Disposition", "attachment; filename=" + FileDownload.getFileName(fileName) + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(FileDownload.getFileName(fileName)));
						response.setContentLength(pdf.length);
						out.write(pdf);
						out.flush();
						out.close();
					} else {
						error(request, response, "Error [-1]: It was not possible to create requested PDF Document.");
					}
				} catch (ServerException e) {
					LOGGER.error("Adapter.getPDF: [" + e.getErrorCode()
							+ "]: " + e.getLocalizedMessage() + ", cause="
							+ e.getCause(), e);
					error(request, response, "Error [" + e.getErrorCode()
							+ "]: " + e.getLocalizedMessage()
							+ extractStackTrace(e));
				}
			} finally {
				// the temporary copy is closed once the answer is written, or has failed
				if (closeDocument) {
					closeTemporaryCopy(sessionID, tmpDocumentID);
				}
			}
		} else {
			error(request, response, "Error [-4]: Wrong request.");
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		out.println("Sample Vendor Upload Servlet V1.0");

		String sessionID = "";
		String documentID = "";

		try {
			// Upload size limit of 500 * 1024 * 1024 = 524,288,000 bytes.
			MultipartParser mp = new MultipartParser(request, 500 * 1024 * 1024); // 500MB
			Part part;
			File fileOut = null;
			while ((part = mp.readNextPart()) != null) {
				String name = part.getName();
				if (part.isParam()) {
					// it's a parameter part
					ParamPart paramPart = (ParamPart) part;
					String value = paramPart.getStringValue();
					out.println("param; name=" + name + ", value=" + value);
					// sessionID and documentID come from the request parameters, not from the part
					// value, and are read again for every param part. A file part that arrives
					// before any param part still sees the empty initial IDs.
					sessionID = CASUtils.ifnull(
							request.getParameter("sessionID"), "");
					documentID = CASUtils.ifnull(
							request.getParameter("documentID"), "");
				} else if (part.isFile()) {

					// it's a file part

					FilePart filePart = (FilePart) part;
					String fileName = filePart.getFileName();
					if (fileName != null) {

						// write to a temporary file first
						fileName += ".tmp";

						long size = 0;
						SessionInfo sessionInfo = null;
						try {
							// An invalid session skips storing and uploading the part. It is still
							// listed in the output, with size 0.
							sessionInfo = SessionInfo.requireNormalSession(sessionID, getClass().getName());
						} catch (InvalidSessionException e) {
							sessionInfo = null;
						}
						if (sessionInfo != null) {
							String tmpDirPath =  sessionInfo.getTmpPath();
							File tmpDir = new File(tmpDirPath);
							if (!tmpDir.exists()) {
								if (tmpDir.mkdir()) {
									CASUtils.chmod777(tmpDir);
								}
							}
							fileOut = new File(tmpDirPath + "/" + fileName);
							// Canonical paths catch names such as "../x" that would leave the
							// session's temp folder. The IOException ends the whole upload loop
							// and is reported in the body.
							if (!isInsideFolder(tmpDir, fileOut)) {
								throw new IOException("Invalid file name: " + fileName);
							}
							if (!fileOut.exists()) {
								fileOut.createNewFile();
							}

							size = filePart.writeTo(fileOut);
							if (fileOut != null) {
								String realFileNameWithPath = fileOut.getPath().substring(
										0, fileOut.getPath().length() - 4);
								File realFile = new File(realFileNameWithPath);
								// An existing file with the final name is replaced.
								if (realFile.exists()) {
									realFile.delete();
								}
								fileOut.renameTo(realFile);
								if (realFile.exists()) {
									byte[] data = CASUtils.getBytes(realFile);
									try {

										document.upload(sessionID, documentID,
												data);
									} catch (ServerException e) {
										LOGGER.error("Adapter.Upload: ["
												+ e.getErrorCode() + "]: "
												+ e.getLocalizedMessage()
												+ ", cause=" + e.getCause(), e);
										error(request, response,
												"Error [" + e.getErrorCode()
														+ "]: "
														+ e.getLocalizedMessage()
														+ extractStackTrace(e));
									}
									try {
										// The stored file is removed after the upload attempt,
										// whether it succeeded or not.
										realFile.delete();
									} catch (Exception e) {
									}
								}
							}
						}

						// The listed file name still carries the ".tmp" suffix.
						out.println("file; name=" + name + "; filename="
								+ fileName + ", filePath="
								+ filePart.getFilePath() + ", content type="
								+ filePart.getContentType() + ", size=" + size);
					}
				}
			}
			mp = null;
		} catch (IOException lEx) {
			LOGGER.error("error reading or saving file", lEx);
			out.println("\n\nerror reading or saving file:\n"
					+ lEx.getLocalizedMessage());
		}
		out.flush();
	}

	/**
	 * Writes an error message with request details to the response and the log.
	 * 
	 * @param request
	 * @param response
	 * @param errorMessge
	 */
	private void error(HttpServletRequest request,
			HttpServletResponse response, String errorMessge) throws IOException {

		// The message is logged from finally, so it is recorded even if writing the response
		// fails.
		String result = errorMessge;
		try {
			result += " Request from " + request.getRemoteHost()
					+ " host, address: " + request.getRemoteAddr() + ", url:"
					+ request.getRequestURL() + ", browser="
					+ FileDownload.getBrowserType(request);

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

	/**
	 * Checks whether the given file lies within the given folder.
	 * 
	 * @param folder
	 * @param file
	 * @return true if the file is located inside the folder
	 * @throws IOException
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator keeps sibling folders that share a prefix from passing, e.g.
		// "/tmp/ab/f" would otherwise match base "/tmp/a".
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Returns the cause of the exception with its stack trace as text.
	 * 
	 * @param e
	 * @return
	 */
	private String extractStackTrace(Exception e) {
		if (e != null) {
			// Reports the cause, not e itself. A null cause gives "\nnull", and the
			// NullPointerException from reading its stack trace is swallowed below.
			String result = "\n" + e.getCause();
			try {
				StackTraceElement[] st = e.getCause().getStackTrace();
				if (st != null) {
					for (int i = 0; i < st.length; i++) {
						StackTraceElement se = st[i];
						result += "\n" + se.toString();
					}
				}
			} catch (Exception e1) {}
			return result;
		} else {
			return "";
		}
	}

	/**
	 * Closes the temporary copy of a document; a failure is logged, the answer is already written.
	 */
	private void closeTemporaryCopy(String sessionID, String tmpDocumentID) {
		try {
			document.close(sessionID, tmpDocumentID);
		} catch (ServerException e) {
			LOGGER.error("Adapter: unable to close the temporary copy " + tmpDocumentID, e);
		}
	}

	/**
	 * Creates a temporary copy of the document and sets it up with the given width and height.
	 * 
	 * @param documentID
	 * @param sessionID
	 * @param width
	 * @param height
	 * @return ID of the temporary copy, or null if it could not be created
	 */
	private String adaptDocument(String documentID, String sessionID, String width, String height) {
		
		// Returns null only when the copy fails. A failing or false setup still returns the copy's
		// ID, so callers go on with an unresized copy. The setup string looks like
		// "width:100;height:200;".
		String tmpDocumentID = null;
		try {
			System.out.println("Creating Copy of " + documentID + "...");
			tmpDocumentID = document.tmpCopy(sessionID, documentID);
			System.out.println("TMP DocumentID:" + tmpDocumentID);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			tmpDocumentID = null;
		}
		
		if (tmpDocumentID != null) {
			try {
				System.out.println("Making Adaption of " + tmpDocumentID + "(original:" + documentID + ")");
				boolean success = document.setup(sessionID, tmpDocumentID, "width:" + width + ";height:" + height + ";", true);	
				System.out.println("Document " + tmpDocumentID
						+ " adopted (width:" + width + ",height:" + height + ")? " + success);
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}						
		}
		
		return tmpDocumentID;
	}

}
