/*
 * Streams a file back to the HTTP client as a download: either a CSV built on request from import
 * log entries, or an existing ZIP in a per-user downloads folder under the configured temp path.
 * doGet reads the id, user and forImport parameters, base64-decoding them if asked, and passes
 * them to getFile. getFile picks the CSV branch when forImport is non-empty and the ZIP branch
 * otherwise. Both branches check that the resolved path lies inside the expected folder, set
 * content type, attachment name, length and caching headers, and then copy the bytes through
 * write2ServletOutputStream. The CSV is deleted after the send; the ZIP is kept.
 */
package com.velmedex.cas.filedownload;

import com.priint.pubserver.util.MimeUtils;
import com.priint.pubserver.util.PubServerUtils;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.entities.stagingarea.result.ImportLogFromFile;
import com.velmedex.server.utils.CASUtils;
import com.velmedex.server.utils.LogInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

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
 * Servlet implementation class Download
 */
@WebServlet("/Download")
public class Download extends HttpServlet implements Servlet{
	private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(FileDownload.class);
    
    /**
     * Injected by the container; its temp path is the root for every file this servlet reads or
     * writes.
     */
    @EJB
    private InDesignServerSettings settings;
    
    /**
     * Falls back to "unknown" when the request has no user-agent header.
     */
    public static String getBrowserType(HttpServletRequest request) {
        return CASUtils.ifnull(request.getHeader("user-agent"), "unknown");
    }

    /**
     * Returns the part after the last slash, e.g. "a/b/c" gives "c". A name whose only slash is at
     * position 0 comes back unchanged, and null comes back as null.
     */
    public static String getFileName(String filename) {
        if (filename != null) {
            int pos = filename.lastIndexOf("/");
            if (pos > 0) {
                return filename.substring(pos+1);
            }
        }
        return filename;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean isIE = isInternetExplorer(request);
        boolean decode = false;
		// Decoding is switched on only for "yes" or "true" in any letter case; any other value, or
		// no parameter, leaves the parameters as sent.
		if(request.getParameter("base64")!=null) {
			if(request.getParameter("base64").toLowerCase().equals("yes")||
			   request.getParameter("base64").toLowerCase().equals("true")) 
				decode=true;
		}
		// Only emptiness matters here: any non-empty forImport value selects the CSV branch.
		String forImport = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("forImport"),decode), "");
        String uuid = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id"),decode), "");
        String user = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("user"),decode), "");
        // The decoded id becomes the fileName argument, without its extension.
        this.getFile(request, response, uuid, user, decode, isIE,!forImport.isEmpty());
    }

    private void addChacheControl2Response(HttpServletResponse response, boolean isIE) {
        // Raises the buffer to at least 1 MiB but never lowers a larger one; this has to happen
        // before any body bytes are written.
        response.setBufferSize(Math.max(response.getBufferSize(), 1024 * 1024));
        if (isIE) {
            response.setHeader("Cache-Control", "must-revalidate"); // HTTP 1.1
            // setHeader replaces the value set on the line above, so IE responses carry only
            // "private".
            response.setHeader("Cache-Control", "private"); // IE
            response.setHeader("Pragma", "cache"); // HTTP 1.0
            // An Expires date of 0 is the epoch, which marks the response as already expired.
            response.setDateHeader("Expires", 0); // Proxies.
        } else {
            response.setHeader("Cache-Control", "no-cache"); // HTTP 1.1
            response.setHeader("Pragma", "no-cache"); // HTTP 1.0
            response.setDateHeader("Expires", 0); // Proxies.
        }
    }
    
    private void getFile(HttpServletRequest request, HttpServletResponse response, String fileName, String user, boolean decode, boolean isIE, boolean forImport) throws FileNotFoundException, IOException {
    	LOGGER.info("Download.getFile() -> IE= " + isIE + ", UUID=" + fileName + ")");
    	
    	if(forImport) {
    		File tmpDir = new File(settings.getTmpPath()+File.separator);
    		// The check runs before the file is written, so an id such as "../x", which resolves
    		// outside the temp folder, throws before anything is created.
    		if(!isInsideFolder(tmpDir, new File(settings.getTmpPath()+File.separator+fileName+".csv"))) {
    			throw new FileNotFoundException(fileName + ".csv");
    		}
    		// With no LogInfo or no entries, no CSV is written and the open below succeeds only if
    		// a file of that name already exists.
    		LogInfo info = LogInfo.get(fileName);
    		if(info!=null) {
    			ImportLogFromFile[] entries = info.getLogs(-1);
    			if(null!=entries && entries.length > 0) {
    				
	    			// FileWriter replaces any existing file. Columns are separated by semicolons,
	    			// and every row, including the header, ends with a trailing semicolon.
	    			FileWriter writer = new FileWriter(settings.getTmpPath()+File.separator+fileName+".csv" );
	    			writer.append("Index").append(";").append("Log").append(";").append("created on").append(";").append("Log type").append(";").append(System.getProperty("line.separator"));
	    			for(int index = 0; index < entries.length; index++) {
	    				ImportLogFromFile singleLog = entries[index];
	    				// Null entries are skipped, and the Index column takes the entry's own
	    				// index, not its position in the array.
	    				if(singleLog != null) {
	    					writer.append(singleLog.getIndex()+"").append(";").append(singleLog.getLogData()).append(";").append(singleLog.getCreatedOn()).append(";").append(singleLog.getLogType()).append(";").append(System.getProperty("line.separator"));	
	    				}
	    			}
	    			
	    			writer.close();
    			}
    		}
    		
    		String filePath = settings.getTmpPath()+File.separator + fileName + ".csv";
    		
    		// Collapses the double slash that appears when the temp path already ends with a
    		// separator.
    		filePath = filePath.replaceAll("//", "/");
            LOGGER.info("filepath" + filePath);
            FileInputStream fileToDownload = new FileInputStream(filePath);
            try {
                ServletOutputStream out = response.getOutputStream();
                // "test.csv" only lets MimeUtils choose the type by its extension.
                response.setContentType(MimeUtils.getMimeFormat("test.csv"));
                // Sends the raw name as filename and the ASCII-converted name in the filename*
                // form, both cut to the part after the last slash.
                response.setHeader("Content-Disposition", "attachment; filename=\"" + getFileName(fileName) + ".csv" + "\"; filename*=UTF-8''" + getFileName(PubServerUtils.convertToASCIIString(fileName)) + ".csv");
                // For a freshly opened file stream, available() gives the file size, which becomes
                // Content-Length.
                if(fileToDownload.available()<Integer.MAX_VALUE) {
                	response.setContentLength(fileToDownload.available());
                }
                // Headers must be in place before write2ServletOutputStream commits the response.
                addChacheControl2Response(response, isIE);

                write2ServletOutputStream(fileToDownload, out);

                out.flush();
                out.close();
            } finally {
                fileToDownload.close();
                fileToDownload = null;
                // Runs in finally, so the CSV is removed even when sending throws.
                File f = new File(filePath);
                if(f!=null&&f.exists()) {
                    f.delete();
                }    		
            }
    	}else {
    		// Layout is <tmp>/downloads/<user>/<id>.zip.
    		String filePath = settings.getTmpPath()+File.separator + "downloads" + File.separator + user + File.separator + fileName + ".zip";
    		filePath = filePath.replaceAll("//", "/");
    		File downloadsDir = new File((settings.getTmpPath()+File.separator + "downloads" + File.separator).replaceAll("//", "/"));
    		File userDir = new File((settings.getTmpPath()+File.separator + "downloads" + File.separator + user + File.separator).replaceAll("//", "/"));
    		// Two checks: the user folder must lie within downloads, and the file within the user
    		// folder. For example, user ".." resolves to the temp folder itself and fails the
    		// first check.
    		if(!isInsideFolder(downloadsDir, userDir) || !isInsideFolder(userDir, new File(filePath))) {
    			throw new FileNotFoundException(fileName + ".zip");
    		}
            LOGGER.info("filepath" + filePath);
            FileInputStream fileToDownload = new FileInputStream(filePath);
            try {
                ServletOutputStream out = response.getOutputStream();
                response.setContentType(MimeUtils.getMimeFormat("test.zip"));
                response.setHeader("Content-Disposition", "attachment; filename=\"" + getFileName(fileName) + ".zip" + "\"; filename*=UTF-8''" + getFileName(PubServerUtils.convertToASCIIString(fileName)) + ".zip");
                if(fileToDownload.available()<Integer.MAX_VALUE) {
                	response.setContentLength(fileToDownload.available());
                }
                addChacheControl2Response(response, isIE);

                write2ServletOutputStream(fileToDownload, out);

                out.flush();
                out.close();
            } finally {
                // Unlike the CSV, the ZIP stays on disk after it is sent.
                fileToDownload.close();
                fileToDownload = null;
            }
    	}
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing, and a target equal to
     * the base counts as inside. The appended separator stops "/tmp/ab" from matching the base
     * "/tmp/a".
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return targetPath.startsWith(basePath);
    }

    /**
     * Copies in 1 KiB chunks until read returns -1. Neither stream is closed here; the callers
     * close both.
     */
    private void write2ServletOutputStream(InputStream in, ServletOutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len = in.read(buffer);
        while (len != -1) {
            out.write(buffer, 0, len);
            len = in.read(buffer);
        }
    }

    /**
     * A missing header becomes "unknown", which gives false.
     */
    private boolean isInternetExplorer(HttpServletRequest request) {
        return CASUtils.ifnull(request.getHeader("user-agent"), "unknown").contains("MSIE");
    }

    /**
     * POST requests get an empty response.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }
}
