/*
 * Serves an upload page at /Document and the files in the upload directory named by the settings
 * EJB. GET without parameters renders an HTML upload form and lists the files whose names end with
 * the renderer file type; GET with a base64 "file" parameter either streams that file back or,
 * with operationName=getPDF, renders it to PDF through the document EJB. POST parses a multipart
 * upload, stores each file under a temporary ".tmp" name, renames it into place, and for
 * renderer-type files saves a JPG preview beside it, which getLink then shows as a thumbnail in
 * later listings. Each EJB operation first logs in a local session, and in finally it unregisters
 * the document and logs out. The static dir field is reassigned from the settings on every GET and
 * getLink call, so all requests share its latest value.
 */
package com.velmedex.cas.server.document.servlet;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;
import com.priint.pubserver.util.PubServerUtils;
import com.velmedex.cas.filedownload.FileDownload;
import com.velmedex.server.ejb.admin.AdminLocal;
import com.velmedex.server.ejb.connection.ConnectionLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentLocal;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.spread.SpreadLocal;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;
import com.velmedex.server.utils.ScaleJPG;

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
 * This is the DocumentServlet that provides the GUI and upload mechanism for
 * the server file system upload.
 * 
 */
@SuppressWarnings("serial")
@WebServlet("/Document")
public class Document extends HttpServlet implements Servlet {

    /** SLF4J Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(Document.class);

    /**
     * Serial ID.
     */
    private static final long serialVersionUID = -3173893709386636864L;

    /**
     * Connection local EJB.
     */
    @EJB
    private ConnectionLocal connection;

    /**
     * Spread local EJB.
     */
    @EJB
    private SpreadLocal spread;

    /**
     * Admin local EJB.
     */
    @EJB
    private AdminLocal admin;

    /**
     * Document local EJB.
     */
    @EJB
    private DocumentLocal document;

    /**
     * Settings local EJB.
     */
    @EJB
    private InDesignServerSettings settings;

    /**
     * Directory where all files get stored.
     */
    private static File dir;

    /**
     * Builds the HTML table row for one listed file. The preview path drops the last five
     * characters of the file path and appends ".jpg", so "/up/doc.abcd" maps to "/up/doc.jpg".
     * Every link points at the server's local address and port under a fixed "/CometServer" path
     * and carries the base64-encoded name, which doGet decodes and checks with isInDirectory.
     */
    String getLink(final String filename, final HttpServletRequest request) {
        dir = new File(this.settings.getUploadDirectory());
        if (!dir.exists()) {
			CASUtils.recursiveCreateDirectories(dir.getAbsolutePath());
        }
        final File f = new File(dir.getAbsolutePath()+"/"+filename);
        final String jpgpath = f.getPath().substring(0, f.getPath().length() - 5) + ".jpg";
        // With a preview present, the image source requests the JPG through doGet without
        // operationName, so the thumbnail is served scaled to 210x149.
        if(new File(jpgpath).exists()){
    		return "<table border=\"0\" width=\"750\" cellpadding=\"2\" cellspacing=\"2\">" +
    		"   <tr>" +
    		"     <td  WIDTH=\"250\" align=center><a href=\"http://" + request.getLocalAddr() + ":" + request.getLocalPort()
    		         + "/CometServer" +
    		         "/Document?operationName=getPDF&file=" + CASUtils.getBase64Encoded(filename) + "\">" +
    		      		"<center><img src=\"http://" + request.getLocalAddr() + ":" + request.getLocalPort()
					         + "/CometServer" +
					         "/Document?file=" + CASUtils.getBase64Encoded(new File(jpgpath).getName()) + "\" width=\"100%\" " +
					         		"border=\"2\" alt=\"" + CASUtils.string2attribute(filename) + ".pdf\" /></center></a></td>" +
    		"     <td WIDTH=\"500\" valign=top><font color=\"BLACK\" size=\"+2\"><b>" + CASUtils.string2xml(filename) + "</b></td>" +
    		"   </tr>" +
    		"</table>";
        }
    	// Without a preview, only a text link to the PDF rendering is shown.
    	return "<table border=\"0\" width=\"85%\" cellpadding=\"2\" cellspacing=\"2\">" +
		"   <tr>" +
		"     <td align=center><a href=\"http://" + request.getLocalAddr() + ":" + request.getLocalPort()
		         + "/CometServer" +
		         "/Document?operationName=getPDF&file=" + CASUtils.getBase64Encoded(filename)
				 + "\">" + CASUtils.string2xml(filename) + ".pdf\"</a></td>" +
		"     <td valign=top><font color=\"BLACK\" size=\"+2\"><b>" + CASUtils.string2xml(filename) + "</b></td>" +
		"   </tr>" +
		"</table>";
    }

    /**
     * Checks whether the named file resolves to a location inside the given directory.
     */
    private static boolean isInDirectory(final File base, final String name) throws IOException {
        // A null name counts as outside the directory, so doGet answers 404.
        if (name == null) {
            return false;
        }
        final File baseDir = base.getCanonicalFile();
        // Both paths are canonicalised so ".." segments and symbolic links resolve before
        // comparison; base /up with name "../etc/x" resolves to /etc/x and fails the check.
        final File target = new File(base.getAbsolutePath() + "/" + name).getCanonicalFile();
        // Path.startsWith compares whole name elements, so /up2 does not count as inside /up. A
        // name such as "." resolves to the directory itself and is rejected.
        return target.toPath().startsWith(baseDir.toPath()) && !target.equals(baseDir);
    }

    /**
     * HTTP GET Handler.
     */
    @SuppressWarnings("resource")
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {
        String html =
            "<html>" +
            "<head>" +
            "<title>Northwind Labs Upload Servlet V1.01.500M</title>" +
            "</head>" +
            "</br></br>" +
            "<b>Please upload only InDesign CS3 Documents!</b></br></br>" +

            "<form method=\"post\" action=\"Document\"" +
            " enctype=\"multipart/form-data\">" +

            "File: <input type=\"file\" name=\"fileName\" size=\"100\">" +
            "&nbsp;&nbsp;<input type=\"submit\" value=\"Upload\"></br></br>";

        /* File List */
        dir = new File(this.settings.getUploadDirectory());
        // Creating a missing upload directory lets the listing and later uploads work on first
        // use.
        if (!dir.exists()) {
			CASUtils.recursiveCreateDirectories(dir.getAbsolutePath());
        }

        if (dir != null) {
            // File.list returns null when the path is not a readable directory, which the check
            // below guards.
            final String[] list = dir.list();

            if ((list != null) && (list.length > 0)) {
                html += "<i>File list:</i></br>";
                for (int i = 0; i < list.length; ++i) {
                	// Only the file name is lowercased; the renderer file type setting is compared
                	// as given.
                	if(list[i].toLowerCase().endsWith(this.settings.getRendererFileType())){
                		html += getLink(list[i], request) + "</br>";
                	}
                }
            }
        }
        /* ---------- */

        html +=
            "</html>";

        // Any query parameter switches from page mode to file mode, and the HTML built above is
        // then never written. Parameters without "file" produce an empty response.
        if (request.getParameterNames().hasMoreElements()) {
            String fileName = request.getParameter("file");
            final String operationName = request.getParameter("operationName");

            if (fileName != null) {
                fileName = CASUtils.getBase64Decoded(fileName, true);
                // Names that resolve outside the upload directory get 404 before any file is read.
                if (!isInDirectory(dir, fileName)) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }

				if (operationName == null) {
                    byte[] file = CASUtils.getBytes(new File(dir.getAbsolutePath()+"/"+fileName));

                    // JPGs are scaled to 210x149 before sending, which is how getLink's thumbnails
                    // are delivered.
                    if (fileName.toLowerCase().endsWith(".jpg")) {
                        file = ScaleJPG.scale(file, 210, 149, "JPG");
                    }

                    response.setContentType(FileDownload.getMimeFormat(fileName));
                    // The header carries the plain name and an RFC 5987 filename* form with the
                    // ASCII-converted name.
                    response.setHeader("Content-Disposition",
                    "attachment; filename=" + fileName +
                    "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(fileName));
                    response.setHeader("Cache-Control", "no-cache");
                    response.setHeader("Pragma", "no-cache");
                    // An Expires date of 0 is the epoch, so clients treat the response as already
                    // expired.
                    response.setDateHeader("Expires", 0L);
                    // The length is taken after scaling, so it matches the bytes actually written.
                    response.setContentLength(file.length);

                    final ServletOutputStream out = response.getOutputStream();
                    out.write(file);
                    out.flush();
                    out.close();

                }else if(operationName.equals("getPDF")){
                    // The getPDF branch; any other operationName writes nothing.
                    SessionInfo session = null;
                    final File f = new File(dir.getAbsolutePath()+"/"+fileName);
                	// Uses the same five-character cut as getLink, so the preview saved here is
                	// the one the listing finds.
                	final String jpgpath = f.getPath().substring(0, f.getPath().length() - 5) + ".jpg";
                	// The path plus "_doc" is only the requested ID; register returns the ID
                	// actually used, and the finally block closes and unregisters whichever value
                	// was last assigned.
                	String newDocumentID = f.getPath()+"_doc";
                    byte[] pdf=null;
                	try {
                		// The session from this local login is required by every EJB call below
                		// and must be logged out afterwards.
                		session = this.connection.loginLocal("admin", "", "", "comic", "", false, "", 3, "");
                		newDocumentID = this.document.register(session.getSessionid(), newDocumentID, f.getPath());
                		// Previews spread 0 with the value 30.0, whereas upload uses 200.0; the
                		// JPG is written only when a preview came back, replacing any earlier one.
                		DataHandler data = this.spread.getPreview(session.getSessionid(), newDocumentID, 0, 30.0, this.settings.getPreviewOptionsString());
            			if(data!=null)
            				CASUtils.saveBytes(new File(jpgpath), data);
            			// The PDF comes back as a DataHandler and is read fully into memory before
            			// the response headers are set.
            			data = this.document.generatePDF(session.getSessionid(), newDocumentID, "", "");
            			pdf = CASUtils.getBytes(data);

                        response.setContentType(FileDownload.getMimeFormat(fileName+".pdf"));
                        response.setHeader("Content-Disposition",
                        "attachment; filename=" + fileName +".pdf" +
                        "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(fileName) + ".pdf");
                        response.setHeader("Cache-Control", "no-cache");
                        response.setHeader("Pragma", "no-cache");
                        response.setDateHeader("Expires", 0L);
                        response.setContentLength(pdf.length);

                        final ServletOutputStream out = response.getOutputStream();
                        out.write(pdf);
                        out.flush();
                        out.close();
            		} catch (final Exception e) {
            			// Any failure in login, registration, preview or PDF generation becomes a
            			// 500 carrying the exception message.
            			e.printStackTrace();
            			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            		} finally{
            			// Close and unregister run only after a successful login; logout sits in
            			// its own try so a failing close or unregister still ends the session.
            			try {
            				if (session != null) {
        						this.document.close(session.getSessionid(), newDocumentID);
        						this.document.unregister(session.getSessionid(), newDocumentID);
            				}
        				} catch (final ServerException e) {
        					e.printStackTrace();
        				}
        				if (session != null) {
        					try {
        						this.connection.logout(session.getSessionid());
        					} catch (final ServerException e) {
        						e.printStackTrace();
        					}
        				}
            		}
                }
            }
        } else {
            // Without parameters the page with the upload form and file list is sent.
            response.getWriter().println(html);
        }
    }

    /**
     * HTTP POST Handler.
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {
        final PrintWriter out;

        out = response.getWriter();
        response.setContentType("text/html");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0L);

        String html =
            "<html>" +
            "<head>" +
            "<title>Northwind Labs Upload Servlet V1.01.500M</title>" +
            "</head>" +
            "</br></br>" +
            "<b>Please upload only InDesign CS3 Documents!</b></br></br>" +

            "<form method=\"post\" action=\"Document\"" +
            " enctype=\"multipart/form-data\">" +

            "File: <input type=\"file\" name=\"fileName\" size=\"100\">" +
            "&nbsp;&nbsp;<input type=\"submit\" value=\"Upload\"></br></br>";

        // The parser rejects requests larger than 524288000 bytes (500 MiB) with an IOException,
        // which the catch below reports as a read or save error.
        try {
            /* Multipart Parser */
            MultipartParser mp =
                new MultipartParser(request, 524288000);
            Part part;
            File fileOut = null;

            /* Parts: Files or Parameters */
            LOGGER.info("Document Servlett Initialized succesfully.");
            // Parts are read in order, and each file part is saved, previewed and answered with a
            // page before the next part is read.
            while ((part = mp.readNextPart()) != null) {
            	System.out.println("part != null");
                final String name = part.getName();
                System.out.println("name "+name);
                // Parameter parts are only printed to standard output; their values are not used.
                if (part.isParam()) {
                    /* Param */
                    final ParamPart paramPart = (ParamPart) part;
                    final String value = paramPart.getStringValue();
                    System.out.println("param; name=" + name +
                    ", value=" + value);
                } else if (part.isFile()) {
                    /* Files */

                    String fileName;
                    String fullPath;
                    File directory;
                    // The upload directory is read from the settings again for every file part.
                    final File parentDir = new File(this.settings.getUploadDirectory());
                    if (!parentDir.exists()) {
						CASUtils.recursiveCreateDirectories(parentDir.getAbsolutePath());
                    }

                    if (parentDir != null) {
                        final FilePart filePart = (FilePart) part;
                        fileName = filePart.getFileName();

                        // FilePart gives a null file name when the file input was left empty; the
                        // save and preview are then skipped but the listing and page are still
                        // written.
                        if (fileName != null) {
                            // Writing under a ".tmp" suffix keeps a partly written file out of the
                            // listing, which only shows names ending with the renderer file type.
                            fileName += ".tmp";
                            fullPath = parentDir.getPath();
                            // Backslashes are normalised so the path joins with "/" on every
                            // platform.
                            fullPath = fullPath.replace("\\", "/");
                            directory = new File(fullPath);
                            fileOut = new File(directory + "/" + fileName);
                            final long size = filePart.writeTo(fileOut);
                html +=
                    "file -> name=" + name +
                    ", filename=" + CASUtils.string2xml(fileName) +
                    ", filePath=" + CASUtils.string2xml(filePart.getFilePath()) +
                    ", content type=" + filePart.getContentType() +
                    ", size=" + size + "</br></br>";

			// Cutting four characters removes ".tmp"; an existing file with the final name is
			// deleted first, so a new upload replaces an older one.
			if (fileOut != null) {
				String realFileNameWithPath = fileOut.getPath().substring(0,
						(fileOut.getPath().length() - 4));
				File realFile = new File(realFileNameWithPath);
				if (realFile.exists()) {
					realFile.delete();
				}
				fileOut.renameTo(realFile); // chop off the ".tmp"						
				try {
					// Waits 500 ms after the rename before the file is used; an interrupt simply
					// ends the wait early.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// ignored
				}
			}
			// Drops ".tmp" from the name so it matches the renamed file.
			fileName = fileName.substring(0, (fileName.length() - 4));

			if (fileName.toLowerCase().endsWith(this.settings.getRendererFileType())) {
				String path = parentDir.getPath().replaceAll("\\\\", "/") + "/" + fileName;
				// Same five-character cut as getLink, so the preview saved here appears as the
				// thumbnail in the listing.
				final String jpgpath = path.substring(0, path.length() - 5) + ".jpg";
				// The existence check skips rendering when the renamed file is not in place.
				if (new File(path).exists()) {
					SessionInfo session = null;
					String newDocumentID = path+"_doc";
					byte[] pdf=null;
					try {
						session = this.connection.loginLocal("admin", "", "", "comic", "", false, "", 3, "");
						newDocumentID = this.document.register(session.getSessionid(), newDocumentID, path);

						// The preview is saved at the setting 200.0 beside the document; no PDF is
						// generated on upload.
						DataHandler data = this.spread.getPreview(session.getSessionid(), newDocumentID, 0, 200.0, this.settings.getPreviewOptionsString());
						if(data!=null)
							CASUtils.saveBytes(new File(jpgpath), data);

					} catch (final Exception e) {
						// Failures are only printed to standard output, and the page still reports
						// the upload.
						e.printStackTrace();
					} finally{
						// Unlike getPDF, the document is unregistered without first being closed.
						try {
							if (session != null) {
								this.document.unregister(session.getSessionid(), newDocumentID);
							}
						} catch (final ServerException e) {
							e.printStackTrace();
						}
						if (session != null) {
							try {
								this.connection.logout(session.getSessionid());
							} catch (final ServerException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
                        }
                        // The listing is rebuilt after each file part, so it already includes the
                        // file just stored.
                        if (parentDir != null) {
                            final String[] list = parentDir.list();

                            if ((list != null) && (list.length > 0)) {
                                html += "<i>File list:</i></br>";
                                for (int i = 0; i < list.length; ++i) {
                                	if(list[i].toLowerCase().endsWith(this.settings.getRendererFileType())){
                                		html += getLink(list[i], request) + "</br>";
                                	}
                                }
                            }
                        }
                        html +=
                            "</html>";
                        // The page is printed once per file part, so an upload with several files
                        // returns several HTML documents in one response.
                        out.println(html);
                    }
                }
            }
            mp = null;

        } catch (final IOException lEx) {
            // Read and write failures are logged and appended as plain text after whatever HTML
            // was already printed.
            LOGGER.error("error reading or saving file", lEx);
            out.println("\n\nerror reading or saving file:\n" + lEx.getLocalizedMessage());
        }

        // Flushing commits the buffered page even when nothing was printed.
        out.flush();
    }

    /**
     * Servlet Initialization
     */
    @Override
    public void init()
    throws ServletException {
        super.init();
        // Only logs a start message; the EJB fields are injected by the container.
        LOGGER.info("Document Servlett Initialized succesfully.");
    }
}
