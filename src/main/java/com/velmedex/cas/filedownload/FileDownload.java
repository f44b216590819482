/*
 * Answers HTTP GET download requests: doGet decodes the operationName parameter, maps it onto the
 * operations enum and hands the request to one handler per operation. Each handler reads its own
 * parameters and gets bytes from an injected EJB, a file on disk, the shared FileCache or a JDBC
 * query. It then writes them with Content-Type, Content-Disposition and cache headers, or falls
 * back to a drawn placeholder image or a plain-text message. The static mimeFormats table, filled
 * once at class load, drives every Content-Type derived from a file name. isInsideDirectory
 * confines the file-system handlers to their base directories, and the servlet keeps no
 * per-request state in fields.
 */
package com.velmedex.cas.filedownload;

import com.priint.pubserver.util.PubServerUtils;
import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.standarddb.StandardDBLocal;
import com.velmedex.server.cache.CacheEntry;
import com.velmedex.server.cache.FileCache;
import com.velmedex.server.ejb.admin.AdminLocal;
import com.velmedex.server.ejb.amf.AMFLocal;
import com.velmedex.server.ejb.cometConfig.CometConfigLocal;
import com.velmedex.server.ejb.cometData.CometDataLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentLocal;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.page.PageLocal;
import com.velmedex.server.ejb.pageitems.PageItemsLocal;
import com.velmedex.server.ejb.pagetemplates.PageTemplatesLocal;
import com.velmedex.server.ejb.publication.PublicationsDBLocal;
import com.velmedex.server.ejb.spread.SpreadLocal;
import com.velmedex.server.entities.cometStandard.PucDocument;
import com.velmedex.server.entities.cometStandard.PucFile;
import com.velmedex.server.exception.InvalidParameterFormatException;
import com.velmedex.server.exception.InvalidSessionException;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;
import com.velmedex.server.utils.ParamUtils;
import com.velmedex.server.utils.ScaleJPG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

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
 * Servlet implementation class FileDownload
 */
@WebServlet("/FileDownload")
public class FileDownload extends HttpServlet implements Servlet{	
	/**
	 * Class-wide logger shared by all handlers; most messages are prefixed with
	 * FileDownload.<method> so a log line can be traced back to the operation that wrote it.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FileDownload.class);
	
	private static final long serialVersionUID = 3577344372768954469L;
	
	/**
	 * Container-injected local EJB references; they are the only instance fields, and because one
	 * servlet instance serves all requests, none of them holds per-request data.
	 */
	@EJB private AdminLocal admin;
	/**
	 * Page bean: getPagePreview, getUnscaledPagePreview and the JDBC fallback in getPreview(type,
	 * …) all render page previews through it.
	 */
	@EJB private PageLocal page;
	/**
	 * Document bean, used only by documentGeneratePDF to produce a PDF from a profile name and an
	 * option string.
	 */
	@EJB private DocumentLocal document;
	/**
	 * Spread bean, queried by getSpreadPreview when the preview type is "id", or "mixed" with no
	 * database hit.
	 */
	@EJB private SpreadLocal spread;
	/**
	 * Publication bean: translates a documentID into a puc_file id and serves cached spread
	 * previews as CacheEntry objects.
	 */
	@EJB private PublicationsDBLocal publicationsDB;
	/**
	 * Server settings bean: supplies the upload and temp directories, the low and high preview
	 * resolutions, the preview option string and the useLabel2 switch used by the handlers.
	 */
	@EJB private InDesignServerSettings settings;
	@EJB private CometConfigLocal configLocal;
	@EJB private AMFLocal amfLocal;
	@EJB private StandardDBLocal standardDB;
	/**
	 * Data bean that lists PucFile and PucDocument rows for the getDocument operation.
	 */
	@EJB private CometDataLocal cometData;
	/**
	 * Bean giving page-item preview bytes by numeric id for getTemplatePreview.
	 */
	@EJB private PageItemsLocal templateLocal;
	/**
	 * Bean giving page-template preview bytes by numeric id for getPageTemplatePreview.
	 */
	@EJB private PageTemplatesLocal pageTemplateLocal;
	
	/**
	 * Operation names are matched exactly and case-sensitively by valueOf in doGet. getFile and
	 * getLibraryAssetPreview have no case of their own in the switch and are handled by its
	 * default branch.
	 */
	enum operations{ 
		getFile,getDocument,documentGeneratePDF,getUnscaledPagePreview,
		getPagePreview,getSpreadPreview,getPreview,getLibraryAssetPreview,getPagetemplatePreview,getTemplatePreview,documentGetGeneratedPDF
	}

	public static String[] colorsArray = {"7f:FF:D4", "DE:B8:87", "5F:9E:A0", "7F:FF:00", "D2:69:1E", "FF:7F:50",
			"64:95:ED", "00:BF:FF", "84:70:FF", "FF:00:FF", "DC:DC:DC", "FF:D7:00", "DA:A5:20", "AD:FF:2F", "FF:69:B4",
			"F0:E6:8C", "E6:E6:FA", "7C:FC:00", "AD:D8:E6", "F0:80:80", "90:EE:90", "D3:D3:D3", "FF:B6:C1", "FF:A0:7A",
			"87:CE:FA", "B0:C4:DE", "00:FF:00", "FF:DE:AD", "FF:A5:00", "FF:45:00", "DA:70:D6", "EE:E8:AA", "98:FB:98",
			"AF:EE:EE", "DB:70:93", "CD:85:3F", "FF:C0:CB", "DD:A0:DD", "B0:E0:E6", "FA:80:72", "F4:A4:60", "C0:C0:C0",
			"87:CE:EB", "00:FF:7F", "D2:B4:8C", "D8:BF:D8", "FF:63:47", "40:E0:D0", "EE:82:EE", "FF:FF:00"};

	/**
	 * Lookup from a lower-case file extension without its dot to a MIME type; getMimeFormat is its
	 * only reader in this class.
	 */
	public static HashMap<String, String> mimeFormats = new HashMap<String, String>();
	static {
		// Mime type format lookup
		mimeFormats.put("ai", "application/postscript");
		// Several extensions share one type, as with aif, aifc and aiff. Keys must stay lower case
		// because getMimeFormat lowercases the extension before the lookup, and a repeated key
		// would replace the earlier value.
		mimeFormats.put("aif", "audio/x-aiff");
		mimeFormats.put("aifc", "audio/x-aiff");
		mimeFormats.put("aiff", "audio/x-aiff");
		mimeFormats.put("asc", "text/plain");
		mimeFormats.put("atom", "application/atom+xml");
		mimeFormats.put("au", "audio/basic");
		mimeFormats.put("avi","video/x-msvideo");
		mimeFormats.put("bcpio","application/x-bcpio");
		mimeFormats.put("bin","application/octet-stream");
		mimeFormats.put("bmp","image/bmp");
		mimeFormats.put("cdf","application/x-netcdf");
		mimeFormats.put("cgm","image/cgm");
		mimeFormats.put("class", "application/octet-stream");
		mimeFormats.put("cpio","application/x-cpio");
		mimeFormats.put("cpt","application/mac-compactpro");
		mimeFormats.put("csh","application/x-csh");
		mimeFormats.put("css","text/css");
		mimeFormats.put("dcr","application/x-director");
		mimeFormats.put("dif","video/x-dv");
		mimeFormats.put("dir","application/x-director");
		mimeFormats.put("djv","image/vnd.djvu");
		mimeFormats.put("djvu","image/vnd.djvu");
		mimeFormats.put("dll","application/octet-stream");
		mimeFormats.put("dmg","application/octet-stream");
		mimeFormats.put("dms","application/octet-stream");
		mimeFormats.put("doc","application/msword");
		mimeFormats.put("dtd","application/xml-dtd");
		mimeFormats.put("dv","video/x-dv");
		mimeFormats.put("dvi","application/x-dvi");
		mimeFormats.put("dxr","application/x-director");
		mimeFormats.put("eps","application/postscript");
		mimeFormats.put("etx","text/x-setext");
		mimeFormats.put("exe","application/octet-stream");
		mimeFormats.put("ez","application/andrew-inset");
		mimeFormats.put("gif","image/gif");
		mimeFormats.put("gram","application/srgs");
		mimeFormats.put("grxml","application/srgs+xml");
		mimeFormats.put("gtar","application/x-gtar");
		mimeFormats.put("hdf","application/x-hdf");
		mimeFormats.put("hqx","application/mac-binhex40");
		mimeFormats.put("htm","text/html");
		mimeFormats.put("html","text/html");
		mimeFormats.put("ice","x-conference/x-cooltalk");
		mimeFormats.put("ico","image/x-icon");
		mimeFormats.put("ics","text/calendar");
		mimeFormats.put("ief","image/ief");
		mimeFormats.put("ifb","text/calendar");
		mimeFormats.put("iges","model/iges");
		mimeFormats.put("igs","model/iges");
		mimeFormats.put("jnlp","application/x-java-jnlp-file");
		mimeFormats.put("jp2","image/jp2");
		mimeFormats.put("jpe","image/jpeg");
		mimeFormats.put("jpeg","image/jpeg");
		// Preview handlers name their output .jpg, .jpeg or .JPG; after lowercasing, all three
		// land on these entries and are served as image/jpeg.
		mimeFormats.put("jpg","image/jpeg");
		mimeFormats.put("js","application/x-javascript");
		mimeFormats.put("kar","audio/midi");
		mimeFormats.put("latex","application/x-latex");
		mimeFormats.put("lha","application/octet-stream");
		mimeFormats.put("lzh","application/octet-stream");
		mimeFormats.put("m3u","audio/x-mpegurl");
		mimeFormats.put("m4a","audio/mp4a-latm");
		mimeFormats.put("m4b","audio/mp4a-latm");
		mimeFormats.put("m4p","audio/mp4a-latm");
		mimeFormats.put("m4u","video/vnd.mpegurl");
		mimeFormats.put("m4v","video/x-m4v");
		mimeFormats.put("mac","image/x-macpaint");
		mimeFormats.put("man","application/x-troff-man");
		mimeFormats.put("mathml","application/mathml+xml");
		mimeFormats.put("me","application/x-troff-me");
		mimeFormats.put("mesh","model/mesh");
		mimeFormats.put("mid","audio/midi");
		mimeFormats.put("midi","audio/midi");
		mimeFormats.put("mif","application/vnd.mif");
		mimeFormats.put("mov","video/quicktime");
		mimeFormats.put("movie","video/x-sgi-movie");
		mimeFormats.put("mp2","audio/mpeg");
		mimeFormats.put("mp3","audio/mpeg");
		mimeFormats.put("mp4","video/mp4");
		mimeFormats.put("mpe","video/mpeg");
		mimeFormats.put("mpeg","video/mpeg");
		mimeFormats.put("mpg","video/mpeg");
		mimeFormats.put("mpga","audio/mpeg");
		mimeFormats.put("ms","application/x-troff-ms");
		mimeFormats.put("msh","model/mesh");
		mimeFormats.put("mxu","video/vnd.mpegurl");
		mimeFormats.put("nc","application/x-netcdf");
		mimeFormats.put("oda","application/oda");
		mimeFormats.put("ogg","application/ogg");
		mimeFormats.put("pbm","image/x-portable-bitmap");
		mimeFormats.put("pct","image/pict");
		mimeFormats.put("pdb","chemical/x-pdb");
		// documentGetGeneratedPDF and documentGeneratePDF get application/pdf from this entry
		// because their file names end in .pdf; the .error file that documentGetGeneratedPDF may
		// serve has no entry and gets the octet-stream fallback.
		mimeFormats.put("pdf","application/pdf");
		mimeFormats.put("pgm","image/x-portable-graymap");
		mimeFormats.put("pgn","application/x-chess-pgn");
		mimeFormats.put("pic","image/pict");
		mimeFormats.put("pict","image/pict");
		mimeFormats.put("png","image/png");
		mimeFormats.put("pnm","image/x-portable-anymap");
		mimeFormats.put("pnt","image/x-macpaint");
		mimeFormats.put("pntg","image/x-macpaint");
		mimeFormats.put("ppm","image/x-portable-pixmap");
		mimeFormats.put("ppt","application/vnd.ms-powerpoint");
		mimeFormats.put("ps","application/postscript");
		mimeFormats.put("qt","video/quicktime");
		mimeFormats.put("qti","image/x-quicktime");
		mimeFormats.put("qtif","image/x-quicktime");
		mimeFormats.put("ra","audio/x-pn-realaudio");
		mimeFormats.put("ram","audio/x-pn-realaudio");
		mimeFormats.put("ras","image/x-cmu-raster");
		mimeFormats.put("rdf","application/rdf+xml");
		mimeFormats.put("rgb","image/x-rgb");
		mimeFormats.put("rm","application/vnd.rn-realmedia");
		mimeFormats.put("roff","application/x-troff");
		mimeFormats.put("rtf","text/rtf");
		mimeFormats.put("rtx","text/richtext");
		mimeFormats.put("sgm","text/sgml");
		mimeFormats.put("sgml","text/sgml");
		mimeFormats.put("sh","application/x-sh");
		mimeFormats.put("shar","application/x-shar");
		mimeFormats.put("silo","model/mesh");
		mimeFormats.put("sit","application/x-stuffit");
		mimeFormats.put("skd","application/x-koan");
		mimeFormats.put("skm","application/x-koan");
		mimeFormats.put("skp","application/x-koan");
		mimeFormats.put("skt","application/x-koan");
		mimeFormats.put("smi","application/smil");
		mimeFormats.put("smil","application/smil");
		mimeFormats.put("snd","audio/basic");
		mimeFormats.put("so","application/octet-stream");
		mimeFormats.put("spl","application/x-futuresplash");
		mimeFormats.put("src","application/x-wais-source");
		mimeFormats.put("sv4cpio","application/x-sv4cpio");
		mimeFormats.put("sv4crc","application/x-sv4crc");
		mimeFormats.put("svg","image/svg+xml");
		mimeFormats.put("swf","application/x-shockwave-flash");
		mimeFormats.put("t","application/x-troff");
		mimeFormats.put("tar","application/x-tar");
		mimeFormats.put("tcl","application/x-tcl");
		mimeFormats.put("tex","application/x-tex");
		mimeFormats.put("texi","application/x-texinfo");
		mimeFormats.put("texinfo","application/x-texinfo");
		mimeFormats.put("tif","image/tiff");
		mimeFormats.put("tiff","image/tiff");
		mimeFormats.put("tr","application/x-troff");
		mimeFormats.put("tsv","text/tab-separated-values");
		mimeFormats.put("txt","text/plain");
		mimeFormats.put("ustar","application/x-ustar");
		mimeFormats.put("vcd","application/x-cdlink");
		mimeFormats.put("vrml","model/vrml");
		mimeFormats.put("vxml","application/voicexml+xml");
		mimeFormats.put("wav","audio/x-wav");
		mimeFormats.put("wbmp","image/vnd.wap.wbmp");
		mimeFormats.put("wbxml","application/vnd.wap.wbxml");
		mimeFormats.put("wml","text/vnd.wap.wml");
		mimeFormats.put("wmlc","application/vnd.wap.wmlc");
		mimeFormats.put("wmls","text/vnd.wap.wmlscript");
		mimeFormats.put("wmlsc","application/vnd.wap.wmlscriptc");
		mimeFormats.put("wrl","model/vrml");
		mimeFormats.put("xbm","image/x-xbitmap");
		mimeFormats.put("xht","application/xhtml+xml");
		mimeFormats.put("xhtml","application/xhtml+xml");
		mimeFormats.put("xls","application/vnd.ms-excel");
		mimeFormats.put("xml","application/xml");
		mimeFormats.put("xpm","image/x-xpixmap");
		mimeFormats.put("xsl","application/xml");
		mimeFormats.put("xslt","application/xslt+xml");
		mimeFormats.put("xul","application/vnd.mozilla.xul+xml");
		mimeFormats.put("xwd","image/x-xwindowdump");
		mimeFormats.put("xyz","chemical/x-xyz");
		mimeFormats.put("zip","application/zip");
	}

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public FileDownload() {
		super();
	}
		
	/**
	 * Returns the raw user-agent header, with "unknown" substituted by CASUtils.ifnull when the
	 * header is absent.
	 */
	public static String getBrowserType(HttpServletRequest request) {
		return CASUtils.ifnull(request.getHeader("user-agent"),"unknown");
	}
	
	/**
	 * Takes the text after the last dot, lowercases it and looks it up in mimeFormats. For
	 * example, "Report.PDF" gives pos 6, extension "pdf" and application/pdf. A name with no dot,
	 * a name whose only dot is at index 0 such as ".cfg", or an unmapped extension falls back to
	 * application/octet-stream, and so does null.
	 */
	public static String getMimeFormat(String filename) {
		if (filename!=null)	{
			// extract the file type prefix
			int pos = filename.lastIndexOf(".");
			if (pos>0) {
				String mime = mimeFormats.get(filename.substring(pos+1).toLowerCase());
				if (mime!=null) 
					return mime;
			}
		}
		return "application/octet-stream";
	}

	/**
	 * Returns the part after the last forward slash, so "tmp/out/a.pdf" becomes "a.pdf".
	 * Backslashes are not treated as separators. Because the test is pos>0, "/a.pdf" is returned
	 * unchanged, and null is returned as null.
	 */
	public static String getFileName(String filename) {
		if (filename!=null)	{
			// extract the filename of the path
			int pos = filename.lastIndexOf("/");
			if (pos>0) {				
				return filename.substring(pos+1);
			}
		}
		return filename;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The flag only selects which cache headers addChacheControl2Response sets; no handler
		// changes its content based on it.
		boolean isIE = isInternetExplorer(request);
		boolean decode = false;
		// Only "yes" or "true", in any letter case, switch on base64 decoding of the parameters
		// each handler reads itself. The four parameters read just below are decoded with false
		// regardless of this flag.
		if (request.getParameter("base64")!=null) {
			if (request.getParameter("base64").toLowerCase().equals("yes") ||
				request.getParameter("base64").toLowerCase().equals("true")) {
				decode = true;
			} else {
				decode = false;
			}
		}
		// operationName defaults to "" and parentID to "-1", so a request without parentID is
		// resolved against the upload directory in the default branch.
		String operationName = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("operationName"), false),"");
		String fileName = CASUtils.getBase64Decoded(request.getParameter("fileName"), false);			
		String parentID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("parentID"), false),"-1");
		String documentID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("documentID"), false),"");
		String pathPrefix = "";
		if (operationName!=null) {
			operations operation;
			try {
				// valueOf is case-sensitive, so "getfile" counts as unknown, and the empty default
				// from a missing parameter throws here too.
				operation = operations.valueOf(operationName);
			} catch (IllegalArgumentException e) {
				operation = operations.getLibraryAssetPreview; // an unknown operation has no own case either: the default case answers
			}
			switch (operation) {	
			case getDocument: {
				// Without a non-empty documentID nothing is written and the container sends an
				// empty response.
				if (documentID!=null && !documentID.equals("")) {
					getDocumentFile(request,response,documentID,decode, isIE);
				}
				break;
			}
			case documentGeneratePDF: {
				documentGeneratePDF(request,response,decode, isIE);	
				break;
			}
			case documentGetGeneratedPDF: {
				documentGetGeneratedPDF(request,response,decode, isIE);				
				break;
			}
			case getUnscaledPagePreview:{
				getUnscaledPagePreview(request,response,decode, isIE);
				break;
			}
			case getPagePreview: {
				getPagePreview(request,response,decode, isIE);
				break;
			}
			case getSpreadPreview: {
				getSpreadPreview(request,response,decode, isIE);
				break;
			}
			case getPreview: {
				// Unlike the other handlers, getPreview gets no decode flag and reads its request
				// parameters as they arrive.
				getPreview(request,response, isIE);
				break;
			}
			case getPagetemplatePreview: {
				getPageTemplatePreview(request, response, decode, isIE);
				break;
			}
			case getTemplatePreview: {
				getTemplatePreview(request, response, decode, isIE);
				break;
			}
			default: {								
				// Only the default branch needs the session here, and its sessionID does honour
				// the base64 flag.
				String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),"");
				// parentID "-1" selects the upload directory and "-2" the JVM temp directory; any
				// other value leaves pathPrefix empty, which keeps getFile from running.
				if (!parentID.equals("")) {
					try {										
						// An invalid session throws before pathPrefix is assigned, so the prefix
						// stays empty and no file is served; the failure is only logged.
						SessionInfo.requireNormalSession(sessionID,this.getClass().getName());
						if (parentID.equals("-1")) {
							pathPrefix = settings.getUploadDirectory().replaceAll("\\\\", "/");
						} else if (parentID.equals("-2")){
							pathPrefix = System.getProperty("java.io.tmpdir");
						} 
					} catch (InvalidSessionException e) {
						LOGGER.warn("Unable to get session for session id '" + sessionID + "'", e);
					} catch (RuntimeException e) {
						LOGGER.error("RuntimeException caught",e);
					}
				}
				// getFile needs both a fileName and a resolved prefix, otherwise the response
				// stays empty. Every other operation that reaches this branch gets the directory
				// listing from switchDefault instead.
				if (operation==operations.getFile) {
					if (fileName!=null && !pathPrefix.equals("")) {
						getFile(response, operationName, fileName, pathPrefix, isIE);		
					}
				} else {
					switchDefault(response,pathPrefix, isIE);
				}
				break;	
			}}	
	}	
}

/**
 * Download PDF file which has been generated ba documentGeneratePDF method
 *
 * @param request
 * @param response
 * @param decode
 * @throws IOException
 */
private void documentGetGeneratedPDF(HttpServletRequest request, HttpServletResponse response, boolean decode, boolean isIE) throws IOException {
	// All three parameters honour the base64 flag. UID names the PDF file in the session temp
	// directory, while documentName is only used for the download name and the messages.
	String documentName = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("documentName"), decode),"");
	String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),"");
	String UID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("UID"), decode),"");
	LOGGER.info("FileDownload.documentGetGeneratedPDF -> IE="+isIE+",UID="+UID+", documentName="+documentName+", sessionID="+sessionID);
	SessionInfo session = null;
	try {
		// Without a valid session nothing is looked up, done stays false and the client receives
		// the plain-text "does not exists" message.
		session = SessionInfo.requireNormalSession(sessionID,this.getClass().getName());
	} catch (InvalidSessionException e) {
		LOGGER.warn("Unable to get session for session id '" + sessionID + "'", e);
		session = null;
	} // try session info
	boolean done = false;			
	File pdffile = null;
	if (session!=null) {
		String fileName = null;			
		// For example, a temp path of /srv/tmp/s1 and UID abc give /srv/tmp/s1/abc.pdf.
		String pdfPath = session.getTmpPath()+File.separator+UID+".pdf";
		String errorPath = session.getTmpPath()+File.separator+documentName+".error";
		// The PDF is preferred. Only if it is missing or lies outside the temp directory, for
		// instance because UID contains "..", is UID.error considered, and only when that file
		// exists and the documentName-based path also stays inside the directory.
		if (isInsideDirectory(session.getTmpPath(), pdfPath) && (new File(pdfPath)).exists()) {
			fileName = pdfPath;
		} else {
			String uidErrorPath = session.getTmpPath()+File.separator+UID+".error";
			if (isInsideDirectory(session.getTmpPath(), uidErrorPath) && (new File(uidErrorPath)).exists()
					&& isInsideDirectory(session.getTmpPath(), errorPath)) {
				// The error file is then sent in place of the PDF: its ".error" extension gets
				// application/octet-stream, while the Content-Disposition still calls it
				// documentName.pdf.
				fileName = uidErrorPath;
			} 
		}
		LOGGER.info("FileDownload.documentGetGeneratedPDF: fileName="+fileName+" (null = file not found!)");
		if (fileName!=null) {
			pdffile = new File(fileName);					
			FileInputStream fileToDownload = new FileInputStream(pdffile);
			// available() on a freshly opened FileInputStream is the file size as an int. A
			// zero-byte file takes the else branch, so done stays false and the text message is
			// sent.
			int bytes2send= fileToDownload.available();
			try {
				if (fileToDownload!=null && bytes2send>0) {									
					LOGGER.info("FileDownload.documentGetGeneratedPDF: pdf has "+bytes2send+" bytes (indd="+documentName+").");
					response.setContentType(getMimeFormat(fileName));
					response.setHeader("Content-Disposition", "attachment; filename=\"" + documentName + ".pdf\"; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(documentName) + ".pdf");					
					if(bytes2send < Integer.MAX_VALUE)
						response.setContentLength(bytes2send);
					// Must run before getOutputStream writes anything, because setBufferSize
					// inside it throws IllegalStateException once body content has been written.
					addChacheControl2Response(response, isIE);		
					ServletOutputStream out = response.getOutputStream();				
					write2ServletOutputStream(fileToDownload, out);
					out.flush();
					out.close();
					done = true;
					LOGGER.info("FileDownload.documentGetGeneratedPDF: pdf download has been finished.");
				}
				else {										
					if (pdffile.exists())
						LOGGER.error("FileDownload.documentGetGeneratedPDF: pdf file ("+fileName+", indd="+documentName+") exists but has no content ("+pdffile.length()+" bytes).");
					else
						LOGGER.error("FileDownload.documentGetGeneratedPDF: pdf file ("+fileName+", indd="+documentName+") does noe exists.");
				}
			} finally {
				// Closes the input file even when writing to the client throws, so the delete step
				// below is not blocked by an open handle.
				fileToDownload.close();
			}
		}			
	}
	// done is false when there is no session, no matching file, or an empty file. None of those
	// paths has called getOutputStream, so getWriter can still be used here.
	if (!done) {
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		addChacheControl2Response(response, isIE);
		out.println("PDF Document for "+documentName+" (indd="+documentName+") does not exists" );
		out.flush();
		out.close();
		
		LOGGER.info("FileDownload.documentGetGeneratedPDF: PDF Document for "+documentName+" (indd="+documentName+") does not exists" );
	
	}
	
	// Whenever a file was chosen, whether it was sent or found empty, it is deleted afterwards. A
	// second request for the same UID then gets the "does not exists" text.
	if (pdffile!=null && pdffile.exists()) {
		// try to delete the pdf file if it exists
		if (pdffile.delete()) {
			LOGGER.info("FileDownload.documentGetGeneratedPDF: " + " PDF file" +pdffile.getAbsolutePath()+" (indd="+documentName+") has been deleted." );
		} else {
			LOGGER.warn("FileDownload.documentGetGeneratedPDF: " + " PDF file"+pdffile.getAbsolutePath()+" (indd="+documentName+") has not been deleted." );
		}
		pdffile = null;
	}
}

/**
 * Lists the entry names of the pathPrefix directory as plain text. File.list() returns null when
 * the path is not a directory or cannot be read, and then only the headers are sent.
 */
private void switchDefault(HttpServletResponse response, String pathPrefix, boolean isIE) throws IOException {
	PrintWriter out = response.getWriter();
	response.setContentType("text/plain");		
	addChacheControl2Response(response, isIE);
	File dir = new File(pathPrefix);
	if (dir!=null) {
		String[] list = dir.list();
		if (list!=null && list.length>0) {
			out.println("\nFile list:\n");
			for (int i=0; i<list.length; i++) {
				out.println("\t* " + list[i]);
			}
		}
	}		
}

// Adds the cache headers to the parameter Response object
private void addChacheControl2Response(HttpServletResponse response, boolean isIE) {
	// Raises the response buffer to at least 1048576 bytes (1024 × 1024) and never shrinks a
	// larger one; callers must invoke this before any body bytes are written.
	response.setBufferSize(Math.max(response.getBufferSize(),1048576));
	if (isIE) {
		// setHeader replaces an earlier value of the same header, so the Cache-Control that
		// remains for these clients is "private".
		response.setHeader("Cache-Control","must-revalidate");
		response.setHeader("Cache-Control","private");
		response.setHeader("Pragma","cache");
		// A date header of 0 is the epoch, so the response counts as already expired.
		response.setDateHeader ("Expires", 0);		
	} else {
		response.setHeader("Cache-Control","no-cache");
		response.setHeader("Pragma","no-cache");
		response.setDateHeader ("Expires", 0);
	}	
}

/**
 * templateID defaults to "-1". A non-numeric id makes parseInt throw; the catch only prints the
 * trace, so template stays null and the text message is sent.
 */
private void getTemplatePreview(HttpServletRequest request,HttpServletResponse response, boolean decode,boolean isIE) throws IOException {
	String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),"");
	String templateID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("templateID"), decode),"-1");
	byte[] template = null;
	try {
		template = templateLocal.getPageItemPreview(sessionID, Integer.parseInt(templateID));
	} catch (Exception e) {
		e.printStackTrace();
	}
	if (template!=null) {
		// The content type is fixed to image/gif whatever the bean returns.
		response.setContentType("image/gif");		
		// The bare id, with no extension, is used as the download file name.
		response.setHeader("Content-Disposition", "attachment; filename=" + templateID + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(templateID));
		if(template.length < Integer.MAX_VALUE)
			response.setContentLength(template.length);
		addChacheControl2Response(response, isIE);
		ServletOutputStream out = response.getOutputStream();
		out.write(template);			
		out.flush();
		out.close();			
	}else {
		// The message echoes the raw type, id and sessionID request parameters exactly as
		// received.
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		addChacheControl2Response(response, isIE);		
		out.println("Preview does not exists");
		out.println("     type=" + request.getParameter("type"));
		out.println("       id=" + request.getParameter("id"));
		out.println("sessionID=" + request.getParameter("sessionID") +"\n");
	}
}

/**
 * Same flow as getTemplatePreview, but the id comes from the lower-case "pagetemplateID" parameter
 * and the bytes from the page-template bean.
 */
private void getPageTemplatePreview(HttpServletRequest request,HttpServletResponse response, boolean decode,boolean isIE) throws IOException {
	String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),"");
	String pageTemplateID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("pagetemplateID"), decode),"-1");
	byte[] template = null;
	try {
		template = pageTemplateLocal.getPageTemplatePreview(sessionID, Integer.parseInt(pageTemplateID));
	} catch (Exception e) {
		e.printStackTrace();
	}
	if (template!=null) {
		response.setContentType("image/gif");		
		response.setHeader("Content-Disposition", "attachment; filename=" + pageTemplateID + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(pageTemplateID));
		if(template.length < Integer.MAX_VALUE)
			response.setContentLength(template.length);
		addChacheControl2Response(response, isIE);
		ServletOutputStream out = response.getOutputStream();
		out.write(template);			
		out.flush();
		out.close();			
	}else {
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		addChacheControl2Response(response, isIE);		
		out.println("Preview does not exists");
		out.println("     type=" + request.getParameter("type"));
		out.println("       id=" + request.getParameter("id"));
		out.println("sessionID=" + request.getParameter("sessionID") +"\n");
	}
}

/**
 * Resolves a preview through the session's database by type and id, optionally scales it to width
 * × height, and caches the scaled result under a name that encodes the size.
 */
private void getPreview(HttpServletRequest request, HttpServletResponse response, boolean isIE) throws IOException {
	String fileName = null;
	long time = 0;
	// The scale target format, which also becomes the upper-case extension of the scaled cache
	// name.
	String type = "JPG";
	boolean scale = true;
	int w ;
	int h ;
	
	SessionInfo sessionInfo = null;
	try {
		// The raw sessionID parameter is used without base64 decoding; an invalid session leaves
		// img null, which leads to the placeholder branch.
		sessionInfo = SessionInfo.requireNormalSession(request.getParameter("sessionID"),this.getClass().getName());
	} catch (InvalidSessionException e) {
		LOGGER.warn("Unable to get session for session id '" + request.getParameter("sessionID") + "'", e);
		sessionInfo = null;
	}
	Result result = new Result();
	boolean cache = false;
	CacheEntry img = null;
	byte[] imageBytes = null;
	
	w = 0;
	h = 0;
	if (sessionInfo!=null) {
		
		try {
			// Both dimensions must parse. For data set label DS with width 200, height 100, type
			// page and id 42, the name is DS_w200_h100_page_42.JPG. A missing or bad number
			// switches to unscaled mode with the name DS_page_42.jpg.
			w = Integer.parseInt(request.getParameter("width"));
			h = Integer.parseInt(request.getParameter("height"));
			fileName = sessionInfo.getDataSetLabel() + "_w" + w + "_h" + h + "_" + request.getParameter("type") + "_" + request.getParameter("id") + "." + type;
			
			scale = true;
		} catch (Exception e) {
			scale = false;
			fileName = sessionInfo.getDataSetLabel() + "_" + request.getParameter("type") + "_" + request.getParameter("id") + ".jpg";	
		}		
		time = System.currentTimeMillis();
		// Calls the overload that looks the preview up over JDBC, passing the size-specific
		// fileName as the cache key.
		img = getPreview(request.getParameter("type"), request.getParameter("id"), result, sessionInfo, fileName);
	}
	long size = 0;
	long size2 = 0;
	if (img!=null) {
		
		size = img.getContentSize();
		if (scale) {
			// scale to requested scale
			if (img.getContent()!=null) {
				// An entry whose getLastUsed() is 0 is scaled and the result stored in FileCache
				// under fileName; any other entry's content is sent as it is.
				if (img.getLastUsed()==0) {
					time = System.currentTimeMillis();					
					imageBytes = ScaleJPG.scale(img.getContent(), w, h, type);
					time = System.currentTimeMillis() - time;					
					// The new entry keeps the source entry's last-updated value, the same kind of
					// value the JDBC lookup later passes to FileCache.get together with this
					// fileName.
					CacheEntry scaledEntry = new CacheEntry(imageBytes, img.getLastUpdated());
					// add scaled preview to file cache
					FileCache.getInstance().put(fileName, scaledEntry);					
				} else {
					imageBytes = img.getContent();	
				}
			} else {
				// An entry without content, such as one built from a failed render, is replaced by
				// a drawn image of the requested size carrying an availability notice.
				String[] txt = {"IQuest.Comet Server", "© 2008-18 Example Software Ltd", " ", "Preview","is temporary not", "available"," ", "InDesign Server is busy"};				
				imageBytes = ScaleJPG.makeEmptyImage(w, h, txt);
			}	
			if (imageBytes!=null)
				size2 = imageBytes.length;			
			long cacheSizeKB = FileCache.getInstance().getCacheSize()/1024;			
			// Sizes are logged in kilobytes by integer division; for example, 52,000 bytes shows
			// as 50kb.
			LOGGER.info(fileName.toUpperCase()+" - SCALED PREVIEW (cache="+cache+", size="+cacheSizeKB+"kb)- [w="+w+",h="+h+"] "+(int)(size2/1024)+"kb (original="+(int)(size/1024)+"kb), time="+time+"ms");
		} else {
			LOGGER.info(fileName.toUpperCase()+" - PREVIEW - original="+(int)(size/1024)+"kb");	
			// use original size preview file
			imageBytes = img.getContent();
		}
		// A .JPG or .jpg name resolves to image/jpeg through getMimeFormat's lowercasing.
		response.setContentType(getMimeFormat(fileName));
		response.setHeader("Content-Disposition", "attachment; filename=" + fileName + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(fileName));
		addChacheControl2Response(response, isIE);
		if(imageBytes.length < Integer.MAX_VALUE)
			response.setContentLength(imageBytes.length);
		ServletOutputStream out = response.getOutputStream();
		out.write(imageBytes);			
		out.flush();
		out.close();
	} else {
		
		String[] txt = {"Preview", "is not", "available"};
		// The default 476 × 679 canvas and the six-line text are used only when neither dimension
		// was parsed. If width parsed and height did not, w keeps its value and h stays 0.
		if ((w==0) && (h==0)) {
			txt = new String[6];
			txt[0] = "priint:suite";
			txt[1] = "© 2008-2013 Example Software Ltd";
			txt[2] = " ";
			txt[3] = "Preview";
			txt[4] = "is not";
			txt[5] = "available";							
			w = 476; 
			h = 679; 
		}
		imageBytes = ScaleJPG.makeEmptyImage(w, h, txt);
		if (imageBytes!=null) {
			response.setContentType(getMimeFormat(fileName));
			response.setHeader("Content-Disposition", "attachment; filename=" + fileName + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(fileName));
			if(imageBytes.length < Integer.MAX_VALUE)
				response.setContentLength(imageBytes.length);
			addChacheControl2Response(response, isIE);
			ServletOutputStream out = response.getOutputStream();
			out.write(imageBytes);			
			out.flush();
			out.close();
		} else {
			// no thumbnail and no preview at all
			PrintWriter out = response.getWriter();
			response.setContentType("text/plain");
			addChacheControl2Response(response, isIE);		
			out.println("Preview does not exists");
			out.println("     type=" + request.getParameter("type"));
			out.println("       id=" + request.getParameter("id"));
			out.println("sessionID=" + request.getParameter("sessionID") +"\n");
		}
	}
}


/**
 * Builds a spread preview from the database, directly from the spread bean, or from the database
 * with the bean as a fallback, depending on "type". Every failure is turned into a drawn image.
 */
private void getSpreadPreview(HttpServletRequest request, HttpServletResponse response, boolean decode, boolean isIE) throws IOException {
	// Defaults are spread 0 and a 420 × 290 canvas for the placeholder.
	String spreadID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("spreadID"), decode),"0");
	String documentID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("documentID"), decode),"");
	String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),"");
	String width = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("width"), decode),"420");
	String height = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("height"), decode),"290");
	CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("pages"), decode),"2");
	String type = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("type"), decode),"mixed"); // values are: db, id or mixed 
	String resolution = CASUtils.getBase64Decoded(request.getParameter("resolution"), decode);
	CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("prevType"), decode),"center");
	String withPageTemplate = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("withPageTemplate"), decode),"false");
	String withDlPlanning = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("withDlPlanning"), decode),"false");
	// Clients may send the literal text "undefined"; it is replaced by the same defaults as a
	// missing value.
	if ((spreadID!=null) && (spreadID.equals("undefined"))) {
		spreadID = "0";		
	}
	if ((width!=null) && (width.equals("undefined"))) {
		width = "420";
	}
	if ((height!=null) && (height.equals("undefined"))) {
		height = "290";
	} 
	String theDocumentID = documentID;
	try {
		// The translated puc_file id is used for the cache name and for every lookup below. If the
		// translation fails, the raw documentID is kept.
		theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
	} catch (ServerException e) {
		LOGGER.error("Couldn't get puc_file.id for documentID \"" + documentID + "\", try to continue with the given documentID");
	}
	double res = 0.0;
	
	SessionInfo session = null;
	try {
		session = SessionInfo.requireNormalSession(sessionID,this.getClass().getName());
	} catch (InvalidSessionException e) {
		LOGGER.warn("Unable to get session for session id '" + sessionID + "'", e);
		session = null;
	} // try session info
	
	boolean cache = false;
	// For spread 3, document 17, withDlPlanning "false" and withPageTemplate "true", the name is
	// sp_3_doc_17falsetrue.jpg, so each flag combination gets its own cache entry.
	String fileName = "sp_" + spreadID + "_doc_" + theDocumentID + withDlPlanning + withPageTemplate + ".jpg";
	byte[] preview = null;
	
	try {
		if (resolution!=null) {
			// An explicit resolution is parsed with twice the configured preview resolution passed
			// as third argument; a configured 72 would give 144.
			res = ParamUtils.parseDouble(resolution, true, settings.getPreviewRes()*2.0);
		} else {
			// use lo resolution preview when preview is loaded from database 
			if (type.equals("db")) {
				res = settings.getPreviewRes();
			} else {
				res = settings.getPreviewHiRes();
			}
		}
		
		// Type "id" always asks the spread bean, with the configured option string. "db" and
		// "mixed" need a valid session, and any other type leaves preview null, which ends in the
		// placeholder.
		if (type.equals("id"))  {
			
			// direct access to additional page preview from InDesign Server
			DataHandler data = spread.getPreview(sessionID, theDocumentID, ParamUtils.parseInt(spreadID, true), res, settings.getPreviewOptionsString());
			preview = CASUtils.getBytes(data);
			
		} else if (type.equals("db")) {	
			
			if (session!=null) {
				// preview from cache
				CacheEntry entry = publicationsDB.getSpreadPreview4FileDownload(sessionID, spreadID, theDocumentID, false, fileName,withPageTemplate.equals("true"),withDlPlanning.equals("true"));
				if (entry!=null) {
					preview = entry.getContent();
				}
				cache = preview!=null;	
			}						
			
		} else if (type.equals("mixed")) {
			if (session!=null) {
				// try preview from database
				CacheEntry entry = publicationsDB.getSpreadPreview4FileDownload(sessionID, spreadID, theDocumentID, false, fileName,Boolean.parseBoolean(withPageTemplate),false);
				preview = entry.getContent();	
				cache = preview!=null;	
				if (preview==null) {
					// if the requested preview is not available, get it from InDesign Server
					preview = CASUtils.getBytes(spread.getPreview(sessionID, theDocumentID, ParamUtils.parseInt(spreadID, true), res, null));					
				}
			}
		}								
		// Covers every route that produced no bytes. The placeholder uses the requested size, and
		// if either number fails to parse, both fall back to 476 × 679.
		if (preview==null) {
			// paint a empty photo image with information texts
			String[] txt = new String[6];
			txt[0] = "priint:suite";
			txt[1] = "© 2008-18 Example Software Ltd";
			txt[2] = " ";
			txt[3] = "Preview";
			txt[4] = "is not";
			txt[5] = "available";
			
			int w = 0;
			int h = 0;
			try {
				w = ParamUtils.parseInt(width, true);
				h = ParamUtils.parseInt(height, true);
			}catch (Exception e) {
				w = 476;
				h = 679;				
			}
			preview = ScaleJPG.makeEmptyImage(w, h, txt);
		}		
	} catch(InvalidParameterFormatException e) {
		// paint image with error message
		String[] txt = new String[7];
		txt[0] = "priint:suite";
		txt[1] = "© 2008-18 Example Software Ltd";
		txt[2] = " ";
		txt[3] = "Error:";
		txt[4] = "InvalidParameterFormatException";
		txt[5] = "spreadID=<" + spreadID+">";
		txt[6] = "see Log";
		int w = 476;
		int h = 679;			
		// Parameter errors always produce a 476 × 679 image that shows the offending spreadID.
		preview = ScaleJPG.makeEmptyImage(w, h, txt);
		e.printStackTrace();		
	} catch(ServerException e) {
		// paint image with error message
		String[] txt = new String[6];
		txt[0] = "priint:suite";
		txt[1] = "© 2008-18 Example Software Ltd";
		txt[2] = " ";
		txt[3] = "Error:";
		txt[4] = e.getServerModule()+ ": "+e.getErrorCode();
		txt[5] = "see Log";
		
		// Each dimension falls back on its own: an unparsable or zero width becomes 476 and a zero
		// height becomes 679, so width "0" with height "300" yields 476 × 300.
		int w;		
		try {
			w = ParamUtils.parseInt(width, true);
		} catch (InvalidParameterFormatException e1) {
			w = 476;
		}
		if (w==0)
			w = 476;
		
		int h;
		try {
			h = ParamUtils.parseInt(height, true);
		} catch (InvalidParameterFormatException e1) {
			h = 679;
		}
		if (h==0)
			h = 679;
		preview = ScaleJPG.makeEmptyImage(w, h, txt);
		e.printStackTrace();
	} catch(Exception e) {
		// paint image with error message
		String[] txt = new String[6];
		txt[0] = "priint:suite";
		txt[1] = "© 2008-18 Example Software Ltd";
		txt[2] = " ";
		txt[3] = "Error:";
		txt[4] = e.getMessage();
		txt[5] = "see Log";
		
		int w;		
		try {
			w = ParamUtils.parseInt(width, true);
		} catch (InvalidParameterFormatException e1) {
			w = 476;
		}
		if (w==0)
			w = 476;
		
		int h;
		try {
			h = ParamUtils.parseInt(height, true);
		} catch (InvalidParameterFormatException e1) {
			h = 679;
		}
		if (h==0)
			h = 679;
		preview = ScaleJPG.makeEmptyImage(w, h, txt);
		e.printStackTrace();
	}							
	
	// This handler does not call addChacheControl2Response: the buffer is not resized and the IE
	// flag has no effect.
	if (preview!=null) {
		ServletOutputStream out = response.getOutputStream();

		response.setContentType(getMimeFormat(fileName));
		response.setHeader("Content-Disposition", "attachment; filename=" + fileName + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(fileName));
		// max-age=290304000 seconds is 3360 days, so clients may reuse the image for years without
		// asking again.
		response.setHeader("Cache-Control","max-age=290304000, public");

		if(preview.length < Integer.MAX_VALUE)
			response.setContentLength(preview.length);
		
		out.write(preview);
		
		out.flush();
		out.close();								
	} else{
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		response.setHeader("Cache-Control","max-age=290304000, public");
		out.println("Preview does not exists");
		out.println("     type=" + request.getParameter("type"));
		out.println("       id=" + request.getParameter("id"));
		out.println("sessionID=" + request.getParameter("sessionID") +"\n");
	}
}

/**
 * Fetches the full page preview at the requested resolution, then scales it down to width × height
 * (default 210 × 297) as a JPG thumbnail.
 */
private void getPagePreview(HttpServletRequest request, HttpServletResponse response, boolean decode, boolean isIE) throws IOException {
	String pageID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("pageID"), decode),"-1");
	String documentID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("documentID"), decode),"");
	String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),"");
	String width = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("width"), decode),"210");
	String height = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("height"), decode),"297");
	// The default resolution is the configured preview resolution written as a string; the parse
	// also receives that value as its third argument.
	String resolution = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("resolution"), decode),settings.getPreviewRes()+"");
	String fileName = "pg_" + pageID + "_doc_" + documentID + ".jpg";
	byte[] preview = null;	
	try {											
		// Scaling runs only after a successful fetch, so a failed render never reaches
		// ScaleJPG.scale.
		preview = CASUtils.getBytes(page.getPreview(sessionID, documentID, ParamUtils.parseInt(pageID, true), ParamUtils.parseDouble(resolution, true, settings.getPreviewRes()), null));
		if (preview!=null) {
			// use scaled thumbnail of selected preview, usefull to get speed and save resources
			preview = ScaleJPG.scale(preview, ParamUtils.parseInt(width, true), ParamUtils.parseInt(height, true), "JPG");
		} else {
			// paint a empty photo image with information texts
			String[] txt = new String[6];
			txt[0] = "priint:suite";
			txt[1] = "© 2008-18 Example Software Ltd";
			txt[2] = " ";
			txt[3] = "Preview";
			txt[4] = "is not";
			txt[5] = "available";
			
			// A non-numeric width or height here throws InvalidParameterFormatException, which
			// replaces the not-available image with the fixed-size error image.
			int w = ParamUtils.parseInt(width, true);
			int h = ParamUtils.parseInt(height, true);
			preview = ScaleJPG.makeEmptyImage(w, h, txt);
		}		
	} catch(InvalidParameterFormatException e) {
		// paint image with error message
		String[] txt = new String[7];
		txt[0] = "priint:suite";
		txt[1] = "© 2008-18 Example Software Ltd";
		txt[2] = " ";
		txt[3] = "Error:";
		txt[4] = "InvalidParameterFormatException";
		txt[5] = "pageID=<" + pageID+">";
		txt[6] = "see Log";
		int w = 476;
		int h = 679;			
		preview = ScaleJPG.makeEmptyImage(w, h, txt);
		e.printStackTrace();		
	} catch(ServerException e) {
		// paint image with error message
		String[] txt = new String[6];
		txt[0] = "priint:suite";
		txt[1] = "© 2008-18 Example Software Ltd";
		txt[2] = " ";
		txt[3] = "Error:";
		txt[4] = e.getServerModule()+ ": "+e.getErrorCode();
		txt[5] = "see Log";
		
		// Unlike getSpreadPreview, a parsed zero width or height is kept as it is here.
		int w;		
		try {
			w = ParamUtils.parseInt(width, true);
		} catch (InvalidParameterFormatException e1) {
			w = 476;
		}
		int h;
		try {
			h = ParamUtils.parseInt(height, true);
		} catch (InvalidParameterFormatException e1) {
			h = 679;
		}
		preview = ScaleJPG.makeEmptyImage(w, h, txt);
		e.printStackTrace();
	} catch(Exception e) {
		// paint image with error message
		String[] txt = new String[6];
		txt[0] = "priint:suite";
		txt[1] = "© 2008-18 Example Software Ltd";
		txt[2] = " ";
		txt[3] = "Error:";
		txt[4] = e.getMessage();
		txt[5] = "see Log";
		
		int w;		
		try {
			w = ParamUtils.parseInt(width, true);
		} catch (InvalidParameterFormatException e1) {
			w = 476;
		}
		int h;
		try {
			h = ParamUtils.parseInt(height, true);
		} catch (InvalidParameterFormatException e1) {
			h = 679;
		}
		preview = ScaleJPG.makeEmptyImage(w, h, txt);
		e.printStackTrace();
	}							
	
	if (preview!=null) {
		response.setContentType(getMimeFormat(fileName));
		response.setHeader("Content-Disposition", "attachment; filename=" + fileName + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(fileName));
		if(preview.length < Integer.MAX_VALUE)
			response.setContentLength(preview.length);
		addChacheControl2Response(response, isIE);
		ServletOutputStream out = response.getOutputStream();
		out.write(preview);			
		out.flush();
		out.close();								
	} else{
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		addChacheControl2Response(response, isIE);		
		out.println("Preview does not exists");
		out.println("     type=" + request.getParameter("type"));
		out.println("       id=" + request.getParameter("id"));
		out.println("sessionID=" + request.getParameter("sessionID") +"\n");
	}
}

/**
 * Returns the page preview exactly as rendered, without scaling. pageID defaults to "0" here,
 * whereas getPagePreview uses "-1".
 */
private void getUnscaledPagePreview(HttpServletRequest request, HttpServletResponse response, boolean decode, boolean isIE) throws IOException {
	String pageID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("pageID"), decode),"0");
	String documentID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("documentID"), decode),"");
	String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),"");	
	String resolution = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("resolution"), decode),settings.getPreviewRes()+"");
	byte[] preview = null;
	// Fixed canvas for every placeholder and error image in this handler, because it reads no
	// width or height parameters.
	int w = 640;
	int h = 480;
	try {			
		DataHandler data = page.getPreview(sessionID, documentID, ParamUtils.parseInt(pageID, true), ParamUtils.parseDouble(resolution, true, settings.getPreviewRes()), null);
		if (data!=null) {			
			preview = CASUtils.getBytes(data);			
		}
		if (preview==null) {
			// paint a empty photo image with information texts
			String[] txt = new String[6];
			txt[0] = "priint:suite";
			txt[1] = "© 2008-18 Example Software Ltd";
			txt[2] = " ";
			txt[3] = "Preview";
			txt[4] = "is not";
			txt[5] = "available";
			preview = ScaleJPG.makeEmptyImage(w, h, txt);
		}
	} catch(InvalidParameterFormatException e) {
		// paint image with error message
		String[] txt = new String[7];
		txt[0] = "priint:suite";
		txt[1] = "© 2008-18 Example Software Ltd";
		txt[2] = " ";
		txt[3] = "Error:";
		txt[4] = "InvalidParameterFormatException";
		txt[5] = "pageID=<" + pageID+">";
		txt[6] = "see Log";
		preview = ScaleJPG.makeEmptyImage(w, h, txt);
		e.printStackTrace();		
	} catch(ServerException e) {
		// paint image with error message
		String[] txt = new String[6];
		txt[0] = "priint:suite";
		txt[1] = "© 2008-18 Example Software Ltd";
		txt[2] = " ";
		txt[3] = "Error:";
		txt[4] = e.getServerModule()+ ": "+e.getErrorCode();
		txt[5] = "see Log";
		
		preview = ScaleJPG.makeEmptyImage(w, h, txt);
		e.printStackTrace();
	} catch(Exception e) {
		// paint image with error message
		String[] txt = new String[6];
		txt[0] = "priint:suite";
		txt[1] = "© 2008-18 Example Software Ltd";
		txt[2] = " ";
		txt[3] = "Error:";
		txt[4] = e.getMessage();
		txt[5] = "see Log";
		
		preview = ScaleJPG.makeEmptyImage(w, h, txt);
		e.printStackTrace();
	}							
	
	if (preview!=null) {
		// A fixed download name; its "jpeg" extension resolves to image/jpeg.
		String fileName = "unscaledPagePreview.jpeg";
		response.setContentType(getMimeFormat(fileName));
		response.setHeader("Content-Disposition", "attachment; filename=" + fileName + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(fileName));
		if(preview.length < Integer.MAX_VALUE)
			response.setContentLength(preview.length);
		addChacheControl2Response(response, isIE);
		ServletOutputStream out = response.getOutputStream();
		out.write(preview);			
		out.flush();
		out.close();								
	} else{
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		addChacheControl2Response(response, isIE);		
		// Reached only if even the placeholder could not be drawn.
		out.println("Preview does not exists");
	}
}

/*
 * Generates a PDF file and returns the contents. The file is generated using the settings of the selected pdf profile
 * 
 * Parameters:
 * @param request
 * @param response
 * @param decode
 * @throws IOException
 */
private void documentGeneratePDF(HttpServletRequest request, HttpServletResponse response, boolean decode, boolean isIE) throws IOException {
	CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("pageRange"), decode),"0");  // pageRange is read but not used
	String documentID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("documentID"), decode),"");
	String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),"");
	String pdfProfileName = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("pdfProfileName"), decode),"");
	LOGGER.info("FileDownload.documentGeneratePDF -> IE="+isIE+", documentID="+documentID+", pdfProfileName="+pdfProfileName);
	try {
		byte[] pdf = null;								
		DataHandler data = null;
		// The same option string is sent with every PDF request.
		String options = "spreads:false;";
		// A profile given as two literal double-quote characters is treated like no profile and
		// sent as the empty string.
		if (pdfProfileName != null && !pdfProfileName.equals("\"\"")) {		
			data = document.generatePDF(sessionID, documentID, pdfProfileName, options);
		} else {
			data = document.generatePDF(sessionID, documentID, "", options);
		}
		if (data!=null) {			
			pdf = CASUtils.getBytes(data);			
		}		
		// If the bean returns no data, nothing is written and the client gets an empty response.
		if (pdf!=null) {
			// The download is named after the session id, for example s1.pdf.
			String fileName = sessionID + ".pdf";
			response.setContentType(getMimeFormat(fileName));
			response.setHeader("Content-Disposition", "attachment; filename=" + fileName + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(fileName));
			if(pdf.length < Integer.MAX_VALUE)
				response.setContentLength(pdf.length);
			addChacheControl2Response(response, isIE);
			ServletOutputStream out = response.getOutputStream();
			out.write(pdf);			
			out.flush();
			out.close();						
		}
	} catch(ServerException e) {
		PrintWriter out = response.getWriter();
		response.setContentType("text/plain");
		addChacheControl2Response(response, isIE);		
		out.println("documentGeneratePDF -> ServerException: "+e.getLocalizedMessage());
		out.flush();
		out.close();
	} 
}	

/**
 * Turns a label into a file-name-safe text by regex replacement. For example, "Q3 Report:
 * v1.2/final" becomes "Q3_Report-_v1_2_final". Because dots are replaced too, the result never
 * contains a dot.
 */
private String getClearText(String text) {
	text = text.replaceAll(" ", "_");
	text = text.replaceAll("\\.", "_");
	text = text.replaceAll("\\,", "_");
	text = text.replaceAll("\\r", "_");
	text = text.replaceAll("\\n", "_");
	text = text.replaceAll("\\t", "_");
	text = text.replaceAll("<", "(");
	text = text.replaceAll(">", ")");
	text = text.replaceAll("\\[", "(");
	text = text.replaceAll("\\]", ")");
	text = text.replaceAll("\\:", "-");
	text = text.replaceAll("\\/", "_");
	text = text.replaceAll("\\\\", "_");
	return text;
}


/**
 * Streams the stored file of the first PucFile row for documentID. With useLabel2 set, it offers
 * the file under the document's cleaned label instead of its stored name.
 */
private void getDocumentFile(HttpServletRequest request, HttpServletResponse response, String documentID, boolean decode, boolean isIE) throws FileNotFoundException, IOException {
	String sessionID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),"");				
	try {					
		boolean useLabel2 = settings.isUseLabel2();
		// Only files[0] is used when several rows match.
		PucFile[] files = cometData.getPucFiles(sessionID, "", "", documentID);				
		if (files!=null && files.length>0) {
			PucFile singleFile = files[0];
			if (singleFile!=null)  {
				
				
				// The stored directory and file name are joined with a forward slash.
				String filePath = singleFile.getFilepath()+ "/" + singleFile.getFilename();				
				LOGGER.info("FileDownload.getDocumentFile [IE="+isIE+", documentID="+documentID+"] -> file download path=" + filePath);
				File file = new File(filePath);
				// If the stored file is missing, nothing is written and the response stays empty.
				if (file.exists()) {
					FileInputStream fileToDownload = new FileInputStream(filePath);
					try {

						ServletOutputStream out = response.getOutputStream();
						response.setContentType(getMimeFormat(singleFile.getFilename()));
						String fileName = singleFile.getFilename();
						// label2 is used unless it is empty, in which case label is used. Since
						// getClearText removes every dot, the stored file's extension is appended
						// whenever the stored name has one: label "Spring Catalog" with file
						// cat_17.indd gives Spring_Catalog.indd.
						if (useLabel2) {
							PucDocument[] docs = cometData.getPucDocuments(sessionID, documentID, "", "");
							if (null != docs && docs.length > 0) {
								PucDocument doc = docs[0];
								if (null != doc) {
									fileName = getClearText(doc.getLabel2().equals("")?doc.getLabel():doc.getLabel2());
									if (singleFile.getFilename().contains(".") && !fileName.contains(".")) {
										String suffix = singleFile.getFilename().substring(singleFile.getFilename().lastIndexOf("."));
										fileName += suffix;
									}
								}
							}
						}
						// getFileName keeps only the part after the last slash. That only matters
						// for the stored name, because getClearText has already replaced every
						// slash in a label.
						response.setHeader("Content-Disposition", "attachment; filename=\"" + getFileName(fileName) + "\"; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(getFileName(fileName)));
						if(fileToDownload.available() < Integer.MAX_VALUE)
							response.setContentLength(fileToDownload.available());
						addChacheControl2Response(response, isIE);		
						write2ServletOutputStream(fileToDownload, out);
						out.flush();
						out.close();
					} finally {
						fileToDownload.close();
						fileToDownload = null;
					}
				}				
			}
		}	
	} catch (ServerException ex) {
		ex.printStackTrace();
		// The error goes out as HTTP 500 with the exception message.
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "getDocument -> ServerException: " + ex.getLocalizedMessage());
	}
}

/**
 * Copies the stream in 1024-byte chunks until read returns -1. Neither stream is closed here; the
 * callers flush and close the output and close the input in their finally blocks.
 */
private void write2ServletOutputStream (InputStream in, ServletOutputStream out) throws IOException{
	byte[] buffer = new byte[1024];
	int len = in.read(buffer);
	while(len != -1) {
		out.write(buffer, 0, len);
		len = in.read(buffer);
	}	
}

/**
 * Resolves fileName against pathPrefix, or failing that against the configured temp path, and
 * streams the result. Each candidate must pass isInsideDirectory for its own base.
 */
private void getFile(HttpServletResponse response, String operationName, String fileName, String pathPrefix, boolean isIE) throws FileNotFoundException, IOException {
	LOGGER.info("FileDownload.getFile() -> IE= "+isIE+", fileName=" + fileName + ", operationName=" + operationName+", pathPrefix="+pathPrefix);
	
	// extract file path and name
	String filePath=null;
	// If the slash-normalised fileName already starts with the prefix, it is used as the full path
	// ("mode 1"). Otherwise it is appended: with prefix /data/up, "sub/a.pdf" becomes
	// /data/up/sub/a.pdf.
	if (fileName.replaceAll("\\\\", "/").startsWith(pathPrefix.replaceAll("\\\\", "/"))) {
		filePath = fileName.replaceAll("\\\\", "/");
		LOGGER.info("mode 1 file download");
	} else {
		// A leading backslash is kept and no slash is inserted. An empty fileName makes substring
		// throw StringIndexOutOfBoundsException.
		if (fileName.substring(0, 1).equals("\\")) {
			filePath = pathPrefix + fileName;
		} else {
			filePath = pathPrefix + "/" + fileName;	
		}
		LOGGER.info("mode 2 file download");
	}
	// Collapses doubled slashes; replaceAll works left to right without overlap, so "a///b"
	// becomes "a//b".
	filePath = filePath.replaceAll("//", "/");
	LOGGER.info("filepath"+filePath);
	
	FileInputStream fileToDownload;
	try {
		// A path outside the prefix is handled like a missing file, so both go to the temp-path
		// retry below.
		if (!isInsideDirectory(pathPrefix, filePath)) {
			throw new FileNotFoundException(filePath);
		}
		fileToDownload = new FileInputStream(filePath);
	} catch (FileNotFoundException e) {
		LOGGER.info("filepath->"+filePath +", filePathSettings->"+settings.getTmpPath()+"/"+fileName);
		// The second attempt joins the configured temp path and fileName. If it also fails, the
		// FileNotFoundException leaves doGet and the container reports it.
		filePath = settings.getTmpPath()+"/"+fileName;
		if (!isInsideDirectory(settings.getTmpPath(), filePath)) {
			throw new FileNotFoundException(filePath);
		}
		fileToDownload = new FileInputStream(filePath);
	}
	
	try {
		ServletOutputStream out = response.getOutputStream();
		response.setContentType(getMimeFormat(fileName));
		response.setHeader("Content-Disposition", "attachment; filename=" + getFileName(fileName) + "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(getFileName(fileName)));
		if(fileToDownload.available() < Integer.MAX_VALUE)
			response.setContentLength(fileToDownload.available());
		addChacheControl2Response(response, isIE);		
		write2ServletOutputStream(fileToDownload, out);
		out.flush();
		out.close();
	} finally {
		fileToDownload.close();
		fileToDownload = null;
	}
}

/**
 * Both paths are made absolute and normalised, which resolves "." and "..". Path.startsWith
 * compares whole name elements, so /data/up2/x is not inside /data/up, and /data/up/../etc/x
 * normalises to /data/etc/x and is rejected. A null base means the working directory, and a
 * malformed path string yields false.
 */
private static boolean isInsideDirectory(String baseDir, String path) {
	try {
		Path base = Paths.get(baseDir == null ? "" : baseDir).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		return target.startsWith(base);
	} catch (InvalidPathException e) {
		return false;
	}
}

private boolean isInternetExplorer(HttpServletRequest request) {
	String userAgent = CASUtils.ifnull(request.getHeader("user-agent"),"unknown");
	// A plain, case-sensitive substring test on the user-agent; a missing header becomes "unknown"
	// and therefore false.
	return userAgent.contains("MSIE");
}

/**
 * POST requests get whatever the container sends by default, since this method writes nothing.
 */
protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	// POST not supported
}

/**
 * Runs a one-parameter query whose column 1 is the preview blob and whose column 2 is read as a
 * version string. All shown callers select the preview row's id there, so that id becomes the
 * version passed to FileCache.get with fileName.
 */
private CacheEntry getPreview(String id, Connection conn, boolean closeConnection, String sql, String fileName) {
	byte[] img = null;
	String updatedOn = "";
	CacheEntry cacheEntry = null;
	if (conn!=null) {
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			r = ps.executeQuery();
			if (r.next()) {
				// A null column 2 is replaced by the current formatted date.
				updatedOn = CASUtils.ifnull(r.getString(2), CASUtils.getFormattedActualDate(false));				
				CacheEntry ce = FileCache.getInstance().get(fileName, updatedOn);
				// A cached entry with content is returned without reading the blob; an empty
				// cached entry counts as a miss.
				if (ce!=null && ce.getContentSize()>0) {
					cacheEntry = ce;	
				} else {
					Blob b = r.getBlob(1);
					// Blob positions start at 1, and the length is cast to int, so the whole blob
					// is read into one array.
					img = new byte[(int) b.length()];
					img = b.getBytes(1, (int)b.length());					
					b=null;					
					cacheEntry = new CacheEntry(img, updatedOn);
				}
			}
		} catch (SQLException e) {
			LOGGER.error("SQL Exception caught",e);
		} finally {
			try {
		    	if (r!=null) {
		    		r.close();
		    		r = null;
		    	}
		    	if (ps!=null) {
		    		ps.close();
		    		ps = null;
		    	}
			} catch (SQLException e) {
				LOGGER.error("SQL Exception caught",e);
			}
	    	// All shown callers pass false, so the shared connection stays open for their
	    	// follow-up queries and is closed by the caller.
	    	if (closeConnection) {
				try {
		            if (conn!=null) 
		            	conn.close();
		            conn = null;
		        } catch (SQLException e) {
		        	LOGGER.error("SQL Exception caught",e);
		        }
	    	}
	    }
	    
	} else {
		LOGGER.info("ERROR GET PREVIEW - NO CONNECTION");
	}
	return cacheEntry;
}

/**
 * Dispatches on type "page", "document" or "publication"; any other type returns null. One
 * connection is opened for the whole lookup and closed in the outer finally on every path.
 */
private CacheEntry getPreview(String type, String id, Result result,	SessionInfo sessionInfo, String fileName) {
	CacheEntry img = null;
	if (sessionInfo!=null) {
		Connection conn = null;
		String sql = "";
		try {															
			conn = CASUtils.getConnection(sessionInfo, result);						
			if (type.equals("page")) {
				// Page case: first the stored preview of the page id itself.
				sql = "SELECT preview, id FROM puc_preview WHERE puc_page_id = ?";
				img = getPreview(id, conn, false, sql, fileName);
				// try to generate preview for page
				if (img==null) {
					// Fallback: reads the page's sort value and its document's label. It then
					// tries FileCache with (label, sort) and finally renders the page through the
					// page bean at the low preview resolution.
					sql = "SELECT p.sort as pageid, d.label as documentid FROM puc_page p, puc_document d where p.document_id=d.id and p.id=?";
					if (conn!=null) {
						PreparedStatement ps = null;
						ResultSet r = null;
						try {
							ps = conn.prepareStatement(sql);
							ps.setString(1, id);
							r = ps.executeQuery();
							if (r.next()) {
								// The upload directory is created if it is missing before any
								// render is attempted.
								File dir = new File(settings.getUploadDirectory());
								if (!dir.exists())
									CASUtils.recursiveCreateDirectories(dir.getAbsolutePath());
								String pageID = r.getString(1);
								String documentID = r.getString(2);
								byte[] preview = null;								
								try {
									img = FileCache.getInstance().get(documentID, pageID);
									if (img==null) {
										DataHandler data = page.getPreview(sessionInfo.getSessionid(), documentID, ParamUtils.parseInt(pageID,false), settings.getPreviewRes(), "");			
										if (data!=null) {			
											preview = CASUtils.getBytes(data);							
										}
										// The new entry is built even when the render produced
										// nothing. Its null content is what makes the scaled path
										// in getPreview(request, …) draw the not-available image,
										// and it is not added to the cache here.
										img = new CacheEntry(preview, CASUtils.getFormattedActualDate(false));
									}
									if (preview!=null) {
										LOGGER.info("Preview ["+sessionInfo.getSessionid()+"], Page->"+pageID+", Document->"+documentID+", "+preview.length+" bytes.");																
									}else {
										LOGGER.info("Preview ["+sessionInfo.getSessionid()+"], Page->"+pageID+", Document->"+documentID+", NULL bytes.");																										
									}
								}catch(Exception e) {
									LOGGER.error("Preview ["+sessionInfo.getSessionid()+"], Page->"+pageID+", Document->"+documentID+", error->"+e.getMessage());																
								}
								
							}
						} catch (SQLException e) {
							LOGGER.error("SQL Exception caught",e);
						} finally {
							// The statement is closed before its result set, and close failures
							// are ignored.
							if (ps!=null) {
								try { ps.close(); } catch (SQLException e) {}
							}
							if (r!=null) {
								try { r.close(); } catch (SQLException e) {}
							}
						}
					}
				}
									
			} else if (type.equals("document")) {
				// document level id
				sql = "SELECT p.preview, p.id FROM puc_preview p, puc_page pg WHERE p.preview is not null and p.puc_page_id=pg.id and pg.document_id = ? ORDER BY pg.sort ASC";
				img = getPreview(id, conn, false, sql, fileName);
				// get first page preview
				if (img==null) {
					// If none is stored, the document's own sort value is passed as the page
					// number for the render fallback.
					sql = "SELECT d.sort as pageid, d.label as documentid FROM puc_document d where d.id=?";
					if (conn!=null) {
						PreparedStatement ps = null;
						ResultSet r = null;
						try {
							ps = conn.prepareStatement(sql);
							ps.setString(1, id);
							r = ps.executeQuery();
							if (r.next()) {
								File dir = new File(settings.getUploadDirectory());
								if (!dir.exists())
									CASUtils.recursiveCreateDirectories(dir.getAbsolutePath());
								String pageID = r.getString(1);
								String documentID = r.getString(2);
								byte[] preview = null;								
								try {
									img = FileCache.getInstance().get(documentID, pageID);
									if (img==null) {
										DataHandler data = page.getPreview(sessionInfo.getSessionid(), documentID, ParamUtils.parseInt(pageID,false), settings.getPreviewRes(), "");			
										if (data!=null) {			
											preview = CASUtils.getBytes(data);							
										}
										img = new CacheEntry(preview, CASUtils.getFormattedActualDate(false));
									}
									if (preview!=null) {
										LOGGER.info("Preview ["+sessionInfo.getSessionid()+"], Page->"+pageID+", Document->"+documentID+", "+preview.length+" bytes.");																
									}else {
										LOGGER.info("Preview ["+sessionInfo.getSessionid()+"], Page->"+pageID+", Document->"+documentID+", NULL bytes.");																										
									}
								}catch(Exception e) {
									LOGGER.error("Preview ["+sessionInfo.getSessionid()+"], Page->"+pageID+", Document->"+documentID+", error->"+e.getMessage());																
								}
								
							}
						} catch (SQLException e) {
							LOGGER.error("SQL Exception caught",e);
						} finally {
							if (ps!=null) {
								try { ps.close(); } catch (SQLException e) {}
							}
							if (r!=null) {
								try { r.close(); } catch (SQLException e) {}
							}
						}
					}
				}
				
			} else if (type.equals("publication")) {
				// Publication case: first looks for a stored preview anywhere under the
				// publication. The id found is a puc_preview id, hence the lookup by preview id
				// below.
				String prvid = getPreviewForPublicationID(type, id, conn);
				LOGGER.info("### getPreviewForPublicationID("+type+","+id+") returns "+prvid);
				sql = "SELECT preview, id FROM puc_preview WHERE id = ?";
				if (prvid!=null) {
					img = getPreview(prvid, conn, false, sql, fileName);
				} else {
					// no preview for this publication, now try to get a preview for the first document under this publication
					id = getFirstDocumentForPublicationID(type, id, conn);
					if (id!=null) {
						sql = "SELECT d.sort as pageid, d.label as documentid FROM puc_document d where d.id=?";
						if (conn!=null) {
							PreparedStatement ps = null;
							ResultSet r = null;
							try {
								ps = conn.prepareStatement(sql);
								ps.setString(1, id);
								r = ps.executeQuery();
								if (r.next()) {
									File dir = new File(settings.getUploadDirectory());
									if (!dir.exists())
										CASUtils.recursiveCreateDirectories(dir.getAbsolutePath());
									String pageID = r.getString(1);
									String documentID = r.getString(2);
									byte[] preview = null;								
									try {
										img = FileCache.getInstance().get(documentID, pageID);
										if (img==null) {
											DataHandler data = page.getPreview(sessionInfo.getSessionid(), documentID, ParamUtils.parseInt(pageID,false), settings.getPreviewRes(), "");			
											if (data!=null) {			
												preview = CASUtils.getBytes(data);							
											}
											img = new CacheEntry(preview, CASUtils.getFormattedActualDate(false));
										}
										if (preview!=null) {
											LOGGER.info("Preview ["+sessionInfo.getSessionid()+"], Page->"+pageID+", Document->"+documentID+", "+preview.length+" bytes.");																
										}else {
											LOGGER.info("Preview ["+sessionInfo.getSessionid()+"], Page->"+pageID+", Document->"+documentID+", NULL bytes.");																										
										}
									}catch(Exception e) {
										LOGGER.error("Preview ["+sessionInfo.getSessionid()+"], Page->"+pageID+", Document->"+documentID+", error->"+e.getMessage());																
									}
									
								}
							} catch (SQLException e) {
								LOGGER.error("SQL Exception caught",e);
							} finally {
								if (ps!=null) {
									try { ps.close(); } catch (SQLException e) {}
								}
								if (r!=null) {
									try { r.close(); } catch (SQLException e) {}
								}
							}
						}	
					}
				}					
			}			
		} finally {
			try {
	            if (conn!=null) 
	            	conn.close();
	            conn = null;
	        } catch (SQLException e) {
	        	LOGGER.error("SQL Exception caught",e);
	        }
		}
	} else {
		LOGGER.info("ERROR GET PREVIEW - UNKNOWN NULL SESSION");
	}
	return img;
}

/**
 * Searches a publication tree for a stored preview and returns a puc_preview id, or null. The
 * query merges child publications that contain publications or documents with this publication's
 * documents that have pages, ordered by sort; both placeholders receive the same id.
 */
private String getPreviewForPublicationID(String type, String id, Connection conn) {
	String prvid = null;
	String sql = "select id, 'publication', sort from puc_publication where publication_id=? and "
			+"(id in (select publication_id from puc_publication) "
			+"or id in (select publication_id from puc_document)) "
			+"union "
			+"select id,'document', sort from puc_document where publication_id=? and id in (select document_id from puc_page) order by sort";
	
	if (conn!=null) {
		
		LOGGER.info("getPreviewForPublicationID("+type+","+id+")");
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			ps.setString(2, id);
			r = ps.executeQuery();
			while (r.next()) {
				String objid = r.getString(1);
				String objtype = r.getString(2);
				if (objtype.equals("publication")) {
					// The first publication row ends the loop whatever the recursion returns. With
					// rows document A (sort 1, no preview) and publication B (sort 2), A is
					// checked first, then B is searched and the loop stops.
					prvid = getPreviewForPublicationID(objtype, objid, conn);
					break; // the publications are sorted by sort value ;)
				} else if (objtype.equals("document")) {
					PreparedStatement docPs = null;
					ResultSet docRs = null;
					try {						
						// Same query as the document case of getPreview: the first non-null
						// preview in page sort order.
						String sqldoc = "SELECT p.preview, p.id FROM puc_preview p, puc_page pg WHERE p.preview is not null and p.puc_page_id=pg.id and pg.document_id = ? ORDER BY pg.sort ASC";
						docPs = conn.prepareStatement(sqldoc);
						docPs.setString(1, objid);
						docRs = docPs.executeQuery();
						Blob b = null;
						if (docRs.next()) {
							b = docRs.getBlob(1);	
							// objid is replaced by the preview row's id, so prvid names a
							// puc_preview row rather than a document.
							objid = docRs.getString(2);
						}					
						// Only a non-empty blob counts; otherwise the loop moves on to the next
						// row.
						if (b!=null && b.length()>0) {
							prvid = objid;							
							break;
						}
						b = null;
					} finally {
						// Both handles are closed on every path, and errors while closing are
						// ignored.
						try { if (docPs!=null) { docPs.close(); docPs = null; } } catch (Exception ee2) { };
						try { if (docRs!=null) { docRs.close(); docRs = null; } } catch (Exception ee2) { };						
					}
				}
			}
		} catch (SQLException e) {
			LOGGER.error("SQL Exception caught",e);
		} finally {
			try {
				if (r!=null) {
					r.close();
					r = null;
				}
				if (ps!=null) {
					ps.close();
					ps = null;
				}
			} catch (SQLException e) {
				LOGGER.error("SQL Exception caught",e);
			}
		}
	}
	return prvid;
}

/**
 * Uses the same ordered query as getPreviewForPublicationID, but returns the first document id
 * instead of a preview. A document row is returned at once. A publication row sends the search
 * into that publication and stops, so with rows publication P then document D, D is never returned
 * even if P yields null.
 */
private String getFirstDocumentForPublicationID(String type, String id, Connection conn) {
	String firstDocumentID = null;
	String sql = "select id, 'publication', sort from puc_publication where publication_id=? and "
			+"(id in (select publication_id from puc_publication) "
			+"or id in (select publication_id from puc_document)) "
			+"union "
			+"select id,'document', sort from puc_document where publication_id=? and id in (select document_id from puc_page) order by sort";
	
	if (conn!=null) {
		
		LOGGER.info("getPreviewForPublicationID("+type+","+id+")");
		PreparedStatement ps = null;
		ResultSet r = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, id);
			ps.setString(2, id);
			r = ps.executeQuery();
			while (r.next()) {
				String objid = r.getString(1);
				String objtype = r.getString(2);
				if (objtype.equals("publication")) {
					firstDocumentID = getFirstDocumentForPublicationID(objtype, objid, conn);
					break; // the publications are sorted by sort value ;)
				} else if (objtype.equals("document")) {
					// Returning from inside the try still runs the finally block, which closes the
					// result set and statement.
					return objid;
				}
			}
		} catch (SQLException e) {
			LOGGER.error("SQL Exception caught",e);
		} finally {
			try {
				if (r!=null) {
					r.close();
					r = null;
				}
				if (ps!=null) {
					ps.close();
					ps = null;
				}
			} catch (SQLException e) {
				LOGGER.error("SQL Exception caught",e);
			}
		}
	}
	return firstDocumentID;
}
}
