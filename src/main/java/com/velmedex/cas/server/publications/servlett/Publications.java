/*
 * Answers HTTP GET requests that name one operation in the operationName parameter and run
 * publication, document, spread, page, element, session and cache work for it, most of it handed
 * to container-injected beans. doGet first decides whether every parameter must be base64-decoded,
 * matches the name against the operations enum, and calls the handler for that case. The handler
 * reads its own parameters, maps a client document id through publicationsDB where the operation
 * works on a document, calls a bean and packs the outcome into a Result. doGet then turns that
 * Result, or a plain string for a few operations, into the body, gzip-compressed when the client
 * allows it. The servlet keeps no per-request fields; shared state lives in the injected beans and
 * in the static caches that cleanCache and execPanelstatement clear.
 */
package com.velmedex.cas.server.publications.servlett;

import com.velmedex.cas.server.CometServer;
import com.velmedex.cas.server.Constants;
import com.velmedex.cas.server.Result;
import com.velmedex.cas.server.publications.PublicationsLocal;
import com.velmedex.cas.server.standarddb.StandardDBBean;
import com.velmedex.server.cache.CacheEntry;
import com.velmedex.server.ejb.amf.AMFBean;
import com.velmedex.server.ejb.cometConfig.CometConfigBean;
import com.velmedex.server.ejb.cometConfig.CometConfigLocal;
import com.velmedex.server.ejb.connection.ConnectionLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentLocal;
import com.velmedex.server.ejb.element.ElementLocal;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.page.PageLocal;
import com.velmedex.server.ejb.persistence.CometPersistenceLocal;
import com.velmedex.server.ejb.publication.ListCache;
import com.velmedex.server.ejb.publication.ListResult;
import com.velmedex.server.ejb.publication.PublicationLocal;
import com.velmedex.server.ejb.publication.PublicationsDBBean;
import com.velmedex.server.ejb.publication.PublicationsDBLocal;
import com.velmedex.server.ejb.publication.ScopeResult;
import com.velmedex.server.ejb.spread.SpreadLocal;
import com.velmedex.server.ejb.xml.spread.v29.DocumentSpreadInfo;
import com.velmedex.server.exception.InvalidParameterFormatException;
import com.velmedex.server.exception.InvalidSessionException;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASImageUtils;
import com.velmedex.server.utils.CASUtils;
import com.velmedex.server.utils.ParamUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Enumeration;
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
 * Binds the servlet to the single /Publications path; the operation is chosen by the operationName
 * request parameter, not by a sub-path, so every operation arrives at doGet.
 */
@WebServlet("/Publications")
public class Publications extends HttpServlet implements Servlet {
    /**
     * Several handlers log whole parameter values and results at info level, including element
     * values and full element XML, so these log lines can be large.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Publications.class);

    /**
     * Returned by the getVersion operation, which appends "z" when the request's Accept-Encoding
     * mentions gzip; for example 1.0.<RELEASE> becomes 1.0.<RELEASE>z.
     */
    public static final String VERSION = "1.0."+ Constants.RELEASE;
    private static final long serialVersionUID = 9169530521406105287L;
    /**
     * Injected by the container before requests are served; publications receives most of the
     * delegated calls, and the fields are only read, never reassigned, by the handlers below.
     */
    @EJB
    private PublicationsLocal publications;
    /**
     * Handles login, logout, ping, per-user properties and the uploaded image list.
     */
    @EJB
    private ConnectionLocal connection;
    /**
     * Serves getMenu, execDMLSQL and getSQLResultsAsXML; doGet sends the Result it returns without
     * any change.
     */
    @EJB
    private CometServer cometServer;
    /**
     * Used by getScope and by the preview branch of getDocumentList; it is a separate bean from
     * the publications field above.
     */
    @EJB
    private PublicationLocal publication;
    /**
     * Supplies getPucFileIdByFilename_WORKAROUND, which turns the documentID the client sends into
     * the id the document, page, spread and element beans are called with, and also does the
     * registration in documentDuplicate and registerInPublicationsDatabase.
     */
    @EJB
    private PublicationsDBLocal publicationsDB;
    /**
     * Gives page counts, existence checks, closing, element XML and the spread XML read by
     * spreadGetPageCount.
     */
    @EJB
    private DocumentLocal documentBean;
    /**
     * Gives spread element XML and spread previews for spreadGetProportion.
     */
    @EJB
    private SpreadLocal spreadBean;
    /**
     * Gives the page preview that pageGetProportion measures.
     */
    @EJB
    private PageLocal page;
    /**
     * Writes image paths, text values and table cell values into document elements.
     */
    @EJB
    private ElementLocal element;
    @EJB
    private CometConfigLocal cometConfig;
    /**
     * Supplies the low-resolution preview setting and the preview options string passed to the
     * preview calls in the proportion handlers.
     */
    @EJB
    private InDesignServerSettings settings;
    @EJB
    private CometPersistenceLocal persistence;

    /**
     * doGet matches the decoded operationName against these constants with valueOf, so a name must
     * match a constant exactly, case included. Every constant but getPageSequenceFromPageUID has
     * its own case in the switch; that one falls to the default branch and gets the
     * unknown-operation error.
     */
    enum operations {
        changePageNotePosition,
        changePageNoteWindowPosition,
        cleanCache,
        deletePageNote,
        documentInsertUpdate,
        documentExist,
        documentGetPageCount,
        documentGetPagesList,
        documentClose,
        documentGetElements,
        documentDuplicate,
        elementSetCellValue,
        elementSetValue,
        elementSetImagePath,
        execDMLSQL,
        login,
        logoutSession,
        getMenu,
        getRessourcesAsList,
        getRessourcesAsTree,
        getSQLResultsAsXML,
        getComponentName,
        getVersion,
        getSerialNumber,
        getProvider,
        getID,
        getInfoString,
        getBeanInfo,
        getPublicationTree,
        getPublicationTypes,
        getMasterDocumentsList,
        getOnlyPublicationTree,
        getOnlyDocumentList,
        getPageNotes,
        getWindowBody,
        getOnlySpreadList,
        getDocumentList,
        getCachedDocumentList,
        getPageSequenceFromPageUID,
        getUploadedImgList,
        getScope,
        hello,
        pageGetProportion,
        pageInsertUpdate,
        publicationInsertUpdate,
        publicationTypeInsertUpdate,
        updateFieldOfPublicationObject,
        pageNotesInsertUpdate,
        ping,
        registerInPublicationsDatabase,
        spreadGetPageCount,
        spreadGetProportion,
        spreadGetElements,
        setUserProperty,
        getSpreadSize,
        getPageSize,
        execPanelstatement,
        getNextIds,
    }
    /**
     * Returns v when s is null and s otherwise, so an empty string passes through unchanged; the
     * handlers use it beside CASUtils.ifnull for the same defaulting.
     */
    private static String ifnull(String s, String v) {
        if (s == null)
            return v;
        else
            return s;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        // Parameters are decoded unless base64 is exactly "no"; a missing parameter or any other
        // value, even "NO", since equals is case-sensitive, keeps decoding on. The flag also
        // applies to operationName itself on the next line.
        final boolean decode = request.getParameter("base64") == null || !request.getParameter("base64").equals("no");
        final String operationName = CASUtils.getBase64Decoded(request.getParameter("operationName"), decode);
        // Preset error text naming the operation, the base64 value, the remote host and address
        // and the request URL; it becomes the body when operationName is missing and is wrapped in
        // a -1 Result when the name is unknown.
        String result = "Error!!! Unknown operation [" + operationName + ", base64="+request.getParameter("base64")+"] from " + request.getRemoteHost() + " host (address: " + request.getRemoteAddr() + ")\n" + request.getRequestURL();
        Result res = null;
        // Set by documentGetElements and cleanCache so that doGet sends res.xmlresult as it stands
        // instead of the res.toXML() envelope.
        boolean sendOnlyXML = false;
        // A null operationName skips dispatch, leaves res null and sends the preset error string
        // as plain text, without the XML content type or no-cache headers.
        if (operationName != null) {
            operations operation = null;
            try {
                // valueOf throws IllegalArgumentException for a name outside the enum; the catch
                // builds a result code -1 Result and leaves operation null, so the switch is
                // skipped.
                operation = operations.valueOf(operationName);
            } catch (IllegalArgumentException e) {
                // unknown operation name
                res = new Result(result, -1);
            }
            // res is null whenever this switch runs, because the catch above is its only earlier
            // assignment and that catch leaves operation null; the handlers that take res as an
            // argument therefore start from null and build their own Result.
            if (operation != null)
            switch (operation) {
                case login:
                    res = login(request, decode, res);
                    break;
                case logoutSession:
                    res = logoutSession(request, decode);
                    break;
                case getMenu:
                    // moduleName falls back to an empty string when missing; sessionID is passed
                    // as decoded, so a missing one reaches the bean as whatever getBase64Decoded
                    // returns.
                    res = cometServer.getMenu(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("moduleName"), decode), ""));
                    break;
                case getRessourcesAsList:
                    res = publications.getRessourcesAsList(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode));
                    break;
                case getRessourcesAsTree:
                    res = publications.getRessourcesAsTree(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode));
                    break;
                case hello:
                    res = publications.hello(CASUtils.getBase64Decoded(request.getParameter("hellomsg"), decode));
                    break;
                case execDMLSQL:
                    // The decoded sql text goes unchanged to cometServer.execDMLSQL; only
                    // operationType gets a default, an empty string, through the local ifnull.
                    res = cometServer.execDMLSQL(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("sql"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("operationType"), decode), ""));
                    break;
                case getSQLResultsAsXML:
                    res = cometServer.getSQLResultsAsXML(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), CASUtils.getBase64Decoded(request.getParameter("sql"), decode), ifnull(CASUtils.getBase64Decoded(request.getParameter("operationType"), decode), ""));
                    break;
                // This case and the other string-returning ones up to getBeanInfo replace result
                // and keep res null, so their reply is plain text with no content type or cache
                // headers set.
                case getComponentName:
                    result = publications.getComponentName();
                    break;
                case getVersion:
                    // getVersion reads the Accept-Encoding header itself, so the returned string
                    // already shows whether the reply will be compressed.
                    result = getVersion(request);
                    break;
                case getSerialNumber:
                    result = publications.getSerialNumber();
                    break;
                case getProvider:
                    result = publications.getProvider();
                    break;
                case getID:
                    result = publications.getID();
                    break;
                case getInfoString:
                    result = publications.getInfoString();
                    break;
                case getBeanInfo:
                    result = publications.getBeanInfo();
                    break;
                case getPublicationTree:
                    res = getPublicationTree(request, decode, res);
                    break;
                case getPublicationTypes:
                    res = getPublicationTypes(request, decode, res);
                    break;
                case publicationInsertUpdate:
                    res = publicationInsertUpdate(request, decode, res);
                    break;
                case documentInsertUpdate:
                    res = documentInsertUpdate(request, decode, res);
                    break;
                case pageInsertUpdate:
                    res = pageInsertUpdate(request, decode, res);
                    break;
                case updateFieldOfPublicationObject:
                    res = updateFieldOfPublicationObject(request, decode, res);
                    break;
                case publicationTypeInsertUpdate:
                    // None of these four values gets a default, so a missing parameter reaches the
                    // bean as whatever getBase64Decoded returns for it.
                    res = publications.publicationTypeInsertUpdate(  CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
                                                                        CASUtils.getBase64Decoded(request.getParameter("id"), decode),
                                                                        CASUtils.getBase64Decoded(request.getParameter("label"), decode),
                                                                        CASUtils.getBase64Decoded(request.getParameter("keynameOfEntity"), decode));
                    break;
                case getPageNotes:
                    // Page note reads and writes below hand the decoded strings straight to the
                    // publications bean; positions and sizes stay strings here and are not parsed
                    // by the servlet.
                    res = publications.getPageNotes(  CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
                                                                        CASUtils.getBase64Decoded(request.getParameter("pageId"), decode));
                    break;
                case pageNotesInsertUpdate:
                    res = publications.pageNotesInsertUpdate(   CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
                                                                            CASUtils.getBase64Decoded(request.getParameter("id"), decode),
                                                                            CASUtils.getBase64Decoded(request.getParameter("txt"), decode),
                                                                            CASUtils.getBase64Decoded(request.getParameter("posx"), decode),
                                                                            CASUtils.getBase64Decoded(request.getParameter("posy"), decode),
                                                                            CASUtils.getBase64Decoded(request.getParameter("pageId"), decode));
                    break;
                case deletePageNote:
                    res = publications.deletePageNote(  CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
                                                                        CASUtils.getBase64Decoded(request.getParameter("id"), decode));
                    break;
                case changePageNotePosition:
                    res = publications.changePageNotePosition(  CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
                                                                            CASUtils.getBase64Decoded(request.getParameter("id"), decode),
                                                                            CASUtils.getBase64Decoded(request.getParameter("posx"), decode),
                                                                            CASUtils.getBase64Decoded(request.getParameter("posy"), decode));
                    break;
                case changePageNoteWindowPosition:
                    // Seven raw values go to the bean in the order sessionID, id, posx, posy,
                    // width, height, visible; changing the order here changes their meaning in the
                    // bean call.
                    res = publications.changePageNoteWindowPosition( CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
                                                                                CASUtils.getBase64Decoded(request.getParameter("id"), decode),
                                                                                CASUtils.getBase64Decoded(request.getParameter("posx"), decode),
                                                                                CASUtils.getBase64Decoded(request.getParameter("posy"), decode),
                                                                                CASUtils.getBase64Decoded(request.getParameter("width"), decode),
                                                                                CASUtils.getBase64Decoded(request.getParameter("height"), decode),
                                                                                CASUtils.getBase64Decoded(request.getParameter("visible"), decode));
                    break;
                case getMasterDocumentsList:
                    res = publications.getMasterDocumentsList(  CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode));
                    break;
                case getOnlyPublicationTree:
                    res = getOnlyPublicationTree(request, decode, res);
                    break;
                case getOnlyDocumentList:
                    res = getOnlyDocumentList(request, decode, res);
                    break;
                case spreadGetPageCount:
                    // Unlike most handlers, spreadGetPageCount does not take the res argument and
                    // builds its own Result.
                    res=spreadGetPageCount(request, decode);
                    break;
                case getWindowBody:
                    res = getWindowBody(request, decode, res);
                    break;
                case getOnlySpreadList:
                    res = getOnlySpreadList(request, decode, res);
                    break;
                case getDocumentList:
                    res = getDocumentList(request, decode, res);
                    break;
                case getCachedDocumentList:
                    res = getCachedDocumentList(request, decode, res);
                    break;
                case getScope:
                    res = getScope(request, decode, res);
                    break;
                case documentExist:
                    res = documentExist(request, decode, res);
                    break;
                case documentGetPageCount:
                    res = documentGetPageCount(request, decode, res);
                    break;
                case documentClose:
                    res = documentClose(request, decode);
                    break;
                case pageGetProportion:
                    res = pageGetProportion(request, decode);
                    break;
                case spreadGetProportion:
                    res = spreadGetProportion(request, decode);
                    break;
                case ping:
                    // ping returns a string, so like getVersion its reply is plain text outside
                    // the Result envelope.
                    result = ping(request, decode);
                    break;
                case getUploadedImgList:
                    res = getUploadedImgList(request, decode, res);
                    break;
                case setUserProperty:
                    res = setUserProperty(request, decode);
                    break;
                case registerInPublicationsDatabase:
                    res = registerInPublicationsDatabase(request, decode);
                    break;
                case documentGetPagesList:
                    res = documentGetPagesList(request, decode, res);
                    break;
                case documentGetElements:
                    // The flag is set before the call, so even an error Result from
                    // documentGetElements is sent as its xmlresult alone, which is empty when the
                    // bean threw.
                    sendOnlyXML = true;
                    res = documentGetElements(request, decode);
                    break;
                case elementSetCellValue:
                    res = elementSetCellValue(request, decode);
                    break;
                case elementSetValue:
                    res = elementSetValue(request, decode);
                    break;
                case elementSetImagePath:
                    res = elementSetImagePath(request, decode);
                    break;
                case getPageSize:
                    res = getPageSize(request, decode);
                    break;
                case getSpreadSize:
                    res = getSpreadSize(request, decode);
                    break;
                case execPanelstatement:
                    res = execPanelstatement(request, decode);
                    break;
                case getNextIds:
                    res = getNextIds(request, decode);
                    break;
                case documentDuplicate:
                    res = documentDuplicate(request, decode, res);
                    break;
                case cleanCache:
                    // cleanCache fills xmlresult with a small HTML fragment, and sendOnlyXML makes
                    // that fragment the whole body.
                    sendOnlyXML = true;
                    res = cleanCache();
                    break;
                case spreadGetElements:
                    res = spreadGetElements(request, decode);
                    break;
                // Reached by getPageSequenceFromPageUID, the only enum constant without its own
                // case; it gets the same unknown-operation text with code -1.
                default:
                    res = new Result(result, -1);
                    break;
            }
        }
        // Headers and serialization apply only to Result replies; string replies skip this block
        // and keep the result text set in the switch.
        if (res != null) {
            // The declared UTF-8 charset matches the byte encoding of the gzip branch and also
            // makes the writer branch encode the body as UTF-8.
            response.setContentType("Application/xml; charset=UTF-8");
            response.setHeader("Cache-Control", "no-cache");  // HTTP 1.1
            response.setHeader("Pragma", "no-cache");         // HTTP 1.0
            response.setDateHeader("Expires", 0);             // Proxies.
            // With sendOnlyXML the bare xmlresult is sent; otherwise Result.toXML() builds the
            // body from all the Result fields.
            if (sendOnlyXML) {
                result = res.xmlresult;
            } else {
                result = res.toXML();
            }
        }

        final String encoding = request.getHeader("Accept-Encoding");
        // A substring test, so values such as "gzip, deflate" or "x-gzip" turn compression on; no
        // quality values are parsed.
        if (encoding != null && encoding.indexOf("gzip") >= 0) {
            response.setHeader("Content-Encoding", "gzip");
            final OutputStream o = response.getOutputStream();
            // The gzip stream must be closed, not just flushed, so that the final block and
            // trailer are written; without the close the client receives a truncated stream.
            final GZIPOutputStream gz = new GZIPOutputStream(o);
            // Encodes explicitly as UTF-8; unlike the println branch, no line separator is added
            // after the text.
            gz.write(result.getBytes(StandardCharsets.UTF_8));
            gz.close();
            o.close();
        } else {
            // The writer uses the charset from the content type when one was set above; for plain
            // string replies no content type is set, so the container's default encoding applies.
            final PrintWriter out = response.getWriter();
            out.println(result);
            out.flush();
            out.close();
        }
    }

    /**
     * Example: VERSION followed by "z" when Accept-Encoding contains gzip, or VERSION alone
     * otherwise; both values are logged.
     */
    private String getVersion(final HttpServletRequest request) {
        String res=VERSION;
        final String encoding = request.getHeader("Accept-Encoding");
        if (encoding != null && encoding.indexOf("gzip") >= 0) {
            res += "z";
        }
        LOGGER.info("version =" + VERSION + " v2=" + res);
        return res;
    }

    /**
     * Clears five static caches in a fixed order: list cache, standard DB cache, access rights,
     * product names and previews. If one call throws, the later caches stay as they were, and the
     * exception text is put into the HTML body, while resultCode and rows keep their values from
     * new Result().
     */
    private Result cleanCache() {
        final Result res= new Result();
        try{

            ListCache.clearCache();
            StandardDBBean.clearCache();
            AMFBean.cleanAccesRights();
            AMFBean.cleanProductNamesCache();
            CometConfigBean.cleanPreviewsCache();
            // This HTML text, not XML, is the body because doGet sets sendOnlyXML for cleanCache.
            res.xmlresult="<html><body><b>Succes</b>\nClean Cache done.</body></html>";
            LOGGER.info("cleanCache()");
            res.resultCode=0;
            res.rows=0;
        }catch(final Exception e){
            res.xmlresult="<html><body>"+e.getLocalizedMessage()+"</body></html>";
        }
        return res;
    }

    /**
     * Duplicates only in the database sense: it looks up the id of the source document and, when
     * registerInDB is true, registers newDocumentID under publicationID with that id as its
     * master. No document file is copied by this method, and the reply's xmlresult is
     * newDocumentID whether registration succeeded or not.
     */
    private Result documentDuplicate(final HttpServletRequest request, final boolean decode, Result res) {
        try {
            final String documentID=getDocumentId(request,decode);
            // newDocumentID defaults to an empty string, registerInDB to "true" and publicationID
            // to "0", so a bare request registers an empty name under publication 0.
            final String newDocumentID=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("newDocumentID"), decode), "");
            final String sessionID = getSessionId(request, decode);
            final String registerInDB=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("registerInDB"), decode), "true");
            final String publicationID=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationID"), decode), "0");
            // The lookup runs before any check on registerInDB, so a ServerException from it ends
            // the call through the catch below even when no registration was asked for.
            final String masterDocPucfileID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            LOGGER.info("documentDuplicate documentID: " +documentID+ " newDocumentID: " +newDocumentID+" publicationID: "+publicationID+" pucfileID: "+masterDocPucfileID);
            res=new Result();
            res.action="documentDuplicate(documentID="+ documentID +", newDocumentID="+ newDocumentID +". registerInDB="+ registerInDB +". publicationID="+ publicationID;
            res.rows = 1;
            // The && order means the registration call runs only when registerInDB equals "true"
            // ignoring case; a "-1" reply turns the Result into an error with rows 0 and
            // resultCode -1.
            if(registerInDB.equalsIgnoreCase("true") && publicationID!=null
                    && publicationsDB.registerInPublicationsDatabase(sessionID, newDocumentID, publicationID, masterDocPucfileID, "0", "", "", "", "", "", "", false).equals("-1")) {
                res.rows = 0;
                res.errorMessage="It was not possible to copy "+documentID+" to "+newDocumentID;
                res.resultCode=-1;
            }
            res.xmlresult= newDocumentID;
        } catch (final ServerException e) {
            // res is null here when the exception came before the new Result above, because doGet
            // passes null in; a fresh Result carries the error code then.
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Asks the publications bean for the next ids of the session and wraps the returned text,
     * after CASUtils.string2xml, in an id element; errors keep the preset Result and carry the
     * code, message and an action naming the session.
     */
    private Result getNextIds(final HttpServletRequest request, final boolean decode) {
        Result res = new Result();
        final String sessionID=getSessionId(request, decode);
        try{
            final String id = publications.getNextIds(sessionID);
            res=new Result();
            res.rows=1;
            // Example body: an id of 42 gives "<id>\n42</id>", the newline kept inside the
            // element.
            res.xmlresult="<id>\n";

            res.xmlresult+= CASUtils.string2xml(id);
            res.xmlresult+="</id>";

        }catch(final ServerException e){
            res.action="getNextIds("+sessionID+")";
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Runs a panel statement with every request parameter that is not one of its control keys as a
     * named argument. Control parameters get defaults: recursive and clearCache "false", the rest
     * empty strings. After the statement, success or failure, ListCache can be cleared.
     */
    private Result execPanelstatement(final HttpServletRequest request, final boolean decode) {
        Result res = new Result();
        final String sessionID=getSessionId(request, decode);
        final String panelStatementID=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatementID"), decode), "");
        final String recursive=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("recursive"), decode), "false");
        final String whereKey=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("whereKey"), decode), "");
        final String whereValue=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("whereValue"), decode), "");
        final String clearCache=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("clearCache"), decode), "false");

        // Every parameter is decoded with the same flag, so with decode on, the values of free
        // statement parameters must be base64 encoded by the client too.
        final Enumeration<String> paramNames = request.getParameterNames();
        final HashMap<String, String> params= new HashMap<String, String>();
        while(paramNames.hasMoreElements()){
            final String paramName = paramNames.nextElement();
            final String singleParamValue=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter(paramName), decode), "");
            params.put(paramName,singleParamValue );
        }
        // Only these six control keys are removed; operationName and base64, when present, stay in
        // the map and reach the statement with the rest. Example: sessionID=s, panelStatementID=7,
        // foo=bar and operationName=execPanelstatement leave {foo=bar,
        // operationName=execPanelstatement}.
        params.remove("sessionID");
        params.remove("panelStatementID");
        params.remove("recursive");
        params.remove("whereKey");
        params.remove("whereValue");
        params.remove("clearCache");

        // Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes" run the
        // statement without recursion.
        Boolean isRecursive=Boolean.parseBoolean(recursive);
        try{
            // whereKey and whereValue go through as empty strings when absent; what the bean does
            // with an empty pair is decided there.
            final String execRes= publications.execPanelStatement(sessionID, panelStatementID, params, isRecursive,whereKey, whereValue);
            res=new Result();
            res.rows=1;
            res.xmlresult+="<execPanelStatement>"+CASUtils.string2xml(execRes)+"</execPanelStatement>";

        }catch(final ServerException e){
            res.action="execPanelStatement("+sessionID+","+panelStatementID+","+recursive+")";
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }finally {
            LOGGER.info("clearCache={}",clearCache);
            // An exact, case-sensitive match, unlike the recursive flag, so clearCache=TRUE does
            // not clear the cache.
            if(clearCache.equals("true")){
                try {
                    ListCache.clearCache();
                } catch (Exception ex) {
                    LOGGER.error(ex.getMessage(),ex);
                    // A cache failure overwrites the message and rows of the Result but leaves
                    // resultCode as the statement set it, so a successful statement can reply with
                    // its code together with the cache error text.
                    res.action="execPanelStatement("+sessionID+","+panelStatementID+","+recursive+")";
                    res.errorMessage=ex.getMessage();
                    res.rows = 0;
                }
            }
        }


        return res;
    }

    /**
     * Maps the document id first, then asks the publications bean for the page size as a
     * two-element string array, index 0 width and index 1 height, and writes both into a page
     * element keyed by pageID.
     */
    private Result getPageSize(final HttpServletRequest request, final boolean decode) {
        Result res = new Result();
        final String sessionID=getSessionId(request, decode);
        final String documentID=getDocumentId(request,decode);
        final String pageID=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("pageID"), decode), "");

        try{
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            final String size[]= publications.getPageSize(sessionID, theDocumentID, pageID);
            res=new Result();
            res.rows=1;
            // Example: pageID 3 with sizes {"595","842"} gives <page id="3"> followed by
            // <width>595</width><height>842</height></page>; the values are inserted as returned,
            // without string2xml.
            res.xmlresult="<page id=\""+pageID+"\">\n";

            res.xmlresult+= "<width>"+ size[0] +"</width>";
            res.xmlresult+="<height>"+ size[1] +"</height>";
            res.xmlresult+="</page>";

        }catch(final ServerException e){
            res.action="getPageSize("+sessionID+","+documentID+","+pageID+")";
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Same pattern as getPageSize for a spread: the spreadID parameter names the spread element
     * and sizes come back as width at index 0 and height at index 1.
     */
    private Result getSpreadSize(final HttpServletRequest request, final boolean decode) {
        Result res = new Result();
        final String sessionID=getSessionId(request, decode);
        final String documentID=getDocumentId(request,decode);
        final String spreadId=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("spreadID"), decode), "");

        try{
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            final String size[]= publications.getSpreadSize(sessionID, theDocumentID, spreadId);
            res=new Result();
            res.rows=1;
            res.xmlresult="<spread id=\""+spreadId+"\">\n";

            res.xmlresult+= "<width>"+ size[0] +"</width>";
            res.xmlresult+="<height>"+ size[1] +"</height>";
            res.xmlresult+="</spread>";

        }catch(final ServerException e){
            res.action="getSpreadSize("+sessionID+","+documentID+","+spreadId+")";
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }


    /**
     * Sets the image path of one element through the element bean and reports the boolean outcome
     * as the text "true" or "false" in xmlresult; rows mirrors it as 1 or 0 while resultCode stays
     * 0 either way.
     */
    private Result elementSetImagePath(final HttpServletRequest request, final boolean decode) {
        Result res = new Result();
        final String sessionID = getSessionId(request, decode);
        final String documentID = getDocumentId(request, decode);
        final String elementID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("elementID"), decode), "");
        final String path = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("path"), decode), "");

        try {
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            // Integer.parseInt throws NumberFormatException for the empty default or any
            // non-numeric elementID; only ServerException is caught here, so that exception leaves
            // the method and doGet.
            final boolean r = element.setImagePath(sessionID, theDocumentID,Integer.parseInt(elementID),path);
            res.xmlresult = r + "";
            res.action = "elementSetImagePath("+sessionID+","+documentID+","+elementID+","+path+")";
            LOGGER.info("elementSetImagePath("+sessionID+","+documentID+","+elementID+","+path+")-> "+r);
            res.resultCode = 0;
            if(r){
                res.rows = 1;
            } else {
                res.rows = 0;
            }
        } catch (final ServerException e) {
            res.action = "elementSetImagePath("+sessionID+","+documentID+","+elementID+","+path+")";
            res.resultCode = e.getErrorCode();
            res.errorMessage = e.getMessage();
            res.rows = 0;
        }
        return res;
    }
    /**
     * Writes a text value into a paragraph of an element; elementID and paragraph are converted by
     * ParamUtils.parseInt with false as its second argument and the options string is always
     * empty.
     */
    private Result elementSetValue(final HttpServletRequest request, final boolean decode) {
        Result res = new Result();
        final String sessionID = getSessionId(request, decode);
        final String documentID = getDocumentId(request, decode);
        final String elementID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("elementID"), decode), "");
        final String paragraph = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("paragraph"), decode), "");
        final String value = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("value"), decode), "");
        try {
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            final String options="";
            final boolean r = element.setValue(sessionID, theDocumentID,ParamUtils.parseInt(elementID, false),ParamUtils.parseInt(paragraph, false), value, options);
            res.xmlresult = r + "";
            res.action = "elementSetValue("+sessionID+","+documentID+","+elementID+","+paragraph+")";
            // The log line includes the value while the action string does not, so the written
            // text appears in the log but not in the reply.
            LOGGER.info("elementSetValue("+sessionID+","+documentID+","+elementID+","+paragraph+","+value+")-> "+r);
            res.resultCode = 0;
            if(r){
                res.rows = 1;
            } else {
                res.rows = 0;
            }
        } catch (final ServerException e) {
            res.action = "elementSetValue("+sessionID+","+documentID+","+elementID+","+paragraph+")";
            res.resultCode = e.getErrorCode();
            res.errorMessage = e.getMessage();
            res.rows = 0;
        }
        return res;
    }


    /**
     * Writes one table cell; tableID, col and row must be numeric for Integer.parseInt, and they
     * reach the element bean in the order table, column, row.
     */
    private Result elementSetCellValue(final HttpServletRequest request, final boolean decode) {
        Result res = new Result();
        final String sessionID = getSessionId(request, decode);
        final String documentID = getDocumentId(request, decode);
        final String tableID = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("tableID"), decode), "");
        final String col = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("col"), decode), "");
        final String row = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("row"), decode), "");
        final String value = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("value"), decode), "");
        try {
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            final String options="";
            final boolean r = element.setCellValue(sessionID, theDocumentID,Integer.parseInt(tableID),Integer.parseInt(col),Integer.parseInt(row), value, options);
            res.xmlresult = r + "";
            // The action text lists row before col while the log line lists col before row;
            // reading both for one call means swapping those two positions.
            res.action = "elementSetCellValue("+sessionID+","+documentID+","+tableID+","+row+","+col+")";
            LOGGER.info("elementSetCellValue("+sessionID+","+documentID+","+tableID+","+col+","+row+","+value+")-> "+r);
            res.resultCode = 0;
            if(r){
                res.rows = 1;
            } else {
                res.rows = 0;
            }
        } catch (final ServerException e) {
            res.action = "elementSetCellValue("+sessionID+","+documentID+","+tableID+","+row+","+col+")";
            res.resultCode = e.getErrorCode();
            res.errorMessage = e.getMessage();
            res.rows = 0;
        }
        return res;
    }


    /**
     * Returns the elements of one spread as XML from the spread bean, converted by
     * CASUtils.convertXMLTaggedText2UnicodeXML when present. When options is absent, the long
     * default string shown is sent to the bean.
     */
    private Result spreadGetElements(final HttpServletRequest request, final boolean decode) {
        Result res = new Result();
        final String sessionID = getSessionId(request, decode);
        final String documentID = getDocumentId(request, decode);
        final String spreadIndex = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("spreadIndex"), decode), "");
        final String options = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("options"), decode), "content:plain;placeholders:off;svg:bbox;xmlschema:off;");
        try {
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            // spreadIndex defaults to an empty string, which Integer.parseInt rejects; that
            // NumberFormatException is handled by the general Exception catch below, giving
            // resultCode -1.
            res.xmlresult = spreadBean.getElements(sessionID, theDocumentID,Integer.parseInt(spreadIndex), options);
            // The conversion is skipped for a null reply, so xmlresult can stay null with
            // resultCode 0.
            if(res.xmlresult!=null){
                res.xmlresult=CASUtils.convertXMLTaggedText2UnicodeXML(res.xmlresult);
            }
            res.action = "spreadGetElements("+sessionID+","+documentID+","+options+")";
            LOGGER.info("spreadGetElements("+sessionID+","+documentID+","+options+") -> "+res.xmlresult);
            res.resultCode = 0;
            // rows stays 0 on success too; clients must read xmlresult rather than rows to see the
            // elements.
            res.rows = 0;
        } catch (final ServerException e) {
            res.action = "spreadGetElements("+sessionID+","+documentID+","+spreadIndex+","+options+")";
            res.resultCode = e.getErrorCode();
            res.errorMessage = e.getMessage();
            res.rows = 0;
        } catch (final Exception e) {
            res.action = "spreadGetElements("+sessionID+","+documentID+","+spreadIndex+","+options+")";
            res.resultCode = -1;
            res.errorMessage = e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Returns the element XML of a whole document from the document bean without further
     * conversion; with no options parameter the bean is asked for "content:plain;". doGet sends
     * this xmlresult as the entire body.
     */
    private Result documentGetElements(final HttpServletRequest request, final boolean decode) {
        Result res = new Result();
        final String sessionID = getSessionId(request, decode);
        final String documentID = getDocumentId(request, decode);
        final String options = CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("options"), decode), "content:plain;");
        try {
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            res.xmlresult = documentBean.getElements(sessionID, theDocumentID, options);
            res.action = "documentGetElements("+sessionID+","+documentID+","+options+")";
            // The whole element XML is written to the info log on every call.
            LOGGER.info("documentGetElements("+sessionID+","+documentID+","+options+") -> "+res.xmlresult);
            res.resultCode = 0;
            res.rows = 0;
        } catch (final ServerException e) {
            res.action = "documentGetElements("+sessionID+","+documentID+","+options+")";
            res.resultCode = e.getErrorCode();
            res.errorMessage = e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Lists the pages of a document by count alone: ids run from 0 to pageCount-1 and labels from
     * "Seite 1" to "Seite pageCount"; no page data beyond the count is read.
     */
    @Deprecated
    private Result documentGetPagesList(final HttpServletRequest request, final boolean decode, Result res) {
        try {
            final String documentID=getDocumentId(request,decode);
            final String sessionID = getSessionId(request, decode);
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            final int pageCount = documentBean.getPageCount(sessionID, theDocumentID);
            res=new Result();
            res.rows=pageCount;
            res.xmlresult="<pageList>\n";
            for(int i=0;i<pageCount;i++){
                // Example: a page count of 3 gives page elements with ids 0, 1, 2 and labels Seite
                // 1, Seite 2, Seite 3, and rows is 3.
                res.xmlresult=res.xmlresult+"\t<page id=\""+i+"\" label=\"Seite "+(i+1)+"\"/>\n";
            }
            res.xmlresult+="</pageList>";
        } catch (final ServerException e) {
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Registers documentID under publicationID without a master document id. A missing documentID
     * gives resultCode -1 and a missing publicationID gives -2, both without calling the bean;
     * documentID is checked first.
     */
    private Result registerInPublicationsDatabase(final HttpServletRequest request, final boolean decode) {
        Result res=new Result();
        String sessionID=getSessionId(request, decode);
        String documentID=CASUtils.getBase64Decoded(request.getParameter("documentID"), decode);
        String publicationID=CASUtils.getBase64Decoded(request.getParameter("publicationID"), decode);
        if(documentID==null){
            res.errorMessage="DocumentID is null.";
            res.resultCode=-1;
        }else if(publicationID==null){
            res.errorMessage="PublicationID is null.";
            res.resultCode=-2;
        }else{
            try{

                // null is passed where documentDuplicate passes the looked-up master id; the
                // remaining fixed arguments are the same as there.
                final String id = publicationsDB.registerInPublicationsDatabase(sessionID, documentID, publicationID, null, "0", "", "", "", "", "", "", false);
                // The bean signals failure with the string "-1"; here that leaves resultCode
                // untouched and only sets rows to 0, while documentDuplicate also sets an error
                // for it.
                if (!id.equals("-1")){
                    res.rows=1;
                } else {
                    res.rows=0;
                }
            }catch(final ServerException e){
                res.action="registerInPublicationsDatabase("+sessionID+","+documentID+","+publicationID+")";
                res.resultCode=e.getErrorCode();
                res.errorMessage=e.getMessage();
                res.rows = 0;
            }
        }
        return res;
    }

    /**
     * Stores one key and value for the session through the connection bean; missing key or value
     * become empty strings and are stored as such.
     */
    private Result setUserProperty(final HttpServletRequest request, final boolean decode) {
        Result res=new Result();
        final String sessionID = getSessionId(request, decode);
        final String key=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("key"), decode), "");
        final String value=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("value"), decode), "");

        try {
            connection.setUserProperty(sessionID, key, value);
            res.action="setUserProperty("+key+","+value+","+sessionID+")";
            res.resultCode=0;
            res.rows = 0;
        } catch (final ServerException e) {
            res.action="setUserProperty("+key+","+value+","+sessionID+")";
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Lists the files the connection bean reports as uploaded for the session, one row element per
     * file with its name and absolute path.
     */
    private Result getUploadedImgList(final HttpServletRequest request, final boolean decode, Result res) {
        try{
            // The Result is made before the bean call, so the catch below always has one to fill.
            res=new Result();
            final File[] uploadedFiles=connection.getUploadedImg(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode));
            res.action="getUloadedImg";
            res.resultCode=0;
            res.xmlresult="<rows>";
            // A null array leaves rows at its initial value and the body as an empty
            // "<rows></rows>".
            if(uploadedFiles!=null){
                res.rows = uploadedFiles.length;
                for(int i=0;i<uploadedFiles.length;i++){
                    // Example: a file /tmp/u/a.png gives <row name="a.png" path="/tmp/u/a.png" />;
                    // names and paths are inserted as they are, without escaping.
                    res.xmlresult=res.xmlresult+"<row name=\""+uploadedFiles[i].getName()+"\" path=\""+ uploadedFiles[i].getAbsolutePath()+"\" />";
                }
            }
            res.xmlresult+="</rows>";
        }catch(final ServerException e){
            res.action="getUloadedImg";
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Pings the session through the connection bean and returns a fixed text containing the
     * session id; the reply does not depend on the ping's outcome, and doGet sends it as plain
     * text.
     */
    private String ping(final HttpServletRequest request, final boolean decode) {
        final String sessionID=getSessionId(request, decode);
        connection.ping(sessionID);
        return "connection ping, sessionid="+sessionID;
    }


    /**
     * Works out the width-to-height ratio of a spread preview. The type parameter picks the
     * source: "id" renders through the spread bean, "db" reads the stored preview entry, and
     * "mixed", the default, reads the stored entry and renders only when that gives neither a
     * ratio nor an image. A positive stored ratio is used as it is; otherwise the ratio comes from
     * the image size, and without any image a fixed fallback value is returned.
     */
    private Result spreadGetProportion(final HttpServletRequest request, final boolean decode) throws IOException {
        final String sessionID=getSessionId(request,decode);
        final String documentID=getDocumentId(request,decode);
        final String spreadID=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("spreadID"), decode),"0");
        final String type=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("type"), decode),"mixed");
        SessionInfo session = null;
        try {
            // An invalid session is logged and turned into null, which makes the "db" and "mixed"
            // branches read nothing, so the call still returns the fallback value instead of an
            // error.
            session = SessionInfo.requireNormalSession(sessionID, this.getClass().getName());
        }catch(final InvalidSessionException e){
            LOGGER.warn("Unable to get session for session id '"+ sessionID+"'", e);
            session = null;
        }


        // Cache file name passed to getSpreadPreview; for example spreadID 2 and documentID abc
        // give sp_2_doc_abc.png. It uses the client documentID, not the mapped id.
        final String fileName="sp_"+spreadID+"_doc_"+documentID+".png";
        // -1 marks a ratio not yet known; every test below treats any value of 0 or less the same
        // way.
        double proportion=-1;
        Result res=new Result();
        try{
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            byte[] preview=null;
            // The "id" type ignores the stored preview and always asks the spread bean, passing
            // the configured preview options string.
            if(type.equals("id")){
                preview=CASUtils.getBytes(spreadBean.getPreview(sessionID, theDocumentID, ParamUtils.parseInt(spreadID, true), settings.getPreviewLowRes(), settings.getPreviewOptionsString()));
            }else if(type.equals("db")){
                if(session!=null){
                    // getConn is called with two nulls; a null connection skips the stored preview
                    // just like a missing session.
                    final Connection conn = session.getConn(null, null);
                    if (conn!=null) {
                        final CacheEntry entry = PublicationsDBBean.getSpreadPreview(spreadID, theDocumentID, conn, true, false, fileName,false);
                        if(entry!=null){
                            proportion=entry.getProportion();
                            // The stored content is taken only when the stored ratio is not
                            // positive, so an entry with a usable ratio never has its image
                            // decoded.
                            if(proportion<=0){
                                preview=entry.getContent();
                            }


                        }
                    }
                }
            }else if(type.equals("mixed") && session!=null){
                final Connection conn = session.getConn(null, null);
                if(conn!=null){
                    final CacheEntry entry = PublicationsDBBean.getSpreadPreview(spreadID, theDocumentID, conn, true, false, fileName, false);
                    if(entry!=null){
                        proportion=entry.getProportion();
                        if(proportion<=0){
                            preview=entry.getContent();
                        }
                    }
                }
                // The fallback render in "mixed" passes null as options, unlike the "id" branch,
                // which passes settings.getPreviewOptionsString().
                if(preview==null&&proportion<=0){
                    preview=CASUtils.getBytes(spreadBean.getPreview(sessionID, theDocumentID, ParamUtils.parseInt(spreadID, true), settings.getPreviewLowRes(), null));
                }
            }
            // Reached with no usable ratio; an unknown type value also lands here with no preview,
            // so it ends up with the fixed fallback value.
            if(proportion<=0){
                if(preview!=null){
                    final BufferedImage bsrc=CASImageUtils.getBufferedImage(preview);
                    // Example: a 1200 by 600 preview gives 1200/600 = 2.0, written into xmlresult
                    // as "2.0". A ratio taken from the stored entry skips this block, so the
                    // action stays unset in that case.
                    proportion=(double)bsrc.getWidth()/(double)bsrc.getHeight();
                    res.action="spreadGetProportion, documentID="+documentID+",spreadID="+spreadID+", w="+bsrc.getWidth()+", h="+bsrc.getHeight();

                }else{
                    proportion=1.4141414141414141d;
                    res.action="spreadGetProportion, documentID="+documentID+",spreadID="+spreadID;
                }
            }
            res.resultCode=0;
            res.rows = 1;
            res.xmlresult=proportion+"";

        }catch(final InvalidParameterFormatException formatException){
            res.action="spreadGetProportion, documentID="+documentID+",spreadID="+spreadID;
            res.resultCode=-1;
            res.errorMessage= formatException.getMessage();
            res.rows = 0;
        } catch (final ServerException e) {
            res.action="spreadGetProportion, documentID="+documentID+",spreadID="+spreadID;
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Renders the page preview through the page bean with low-resolution settings and null options
     * and returns its width divided by height. With no preview the fixed default ratio below is
     * returned with resultCode 0.
     */
    private Result pageGetProportion(final HttpServletRequest request, final boolean decode) throws IOException {
        final String sessionID=getSessionId(request,decode);
        final String documentID=getDocumentId(request,decode);
        final String pageID=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("pageID"), decode),"0");
        Result res=new Result();
        try{
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            final DataHandler preview = page.getPreview(sessionID, theDocumentID, ParamUtils.parseInt(pageID, true), settings.getPreviewLowRes(), null);
            double proportion=0.7070707070707071d;
            if(preview!=null){
                final BufferedImage bsrc=CASImageUtils.getBufferedImage(CASUtils.getBytes(preview));
                // Example: a 600 by 800 preview gives 600/800 = 0.75, sent as "0.75".
                proportion=(double)bsrc.getWidth()/(double)bsrc.getHeight();
                res.action="pageGetProportion, documentID="+documentID+",pageid="+pageID+", w="+bsrc.getWidth()+", h="+bsrc.getHeight();
            }else{
                res.action="pageGetProportion, documentID="+documentID+",pageid="+pageID;
            }
            res.resultCode=0;
            res.rows = 1;
            res.xmlresult=proportion+"";

        }catch(final InvalidParameterFormatException formatException){
            res.action="pageGetProportion, documentID="+documentID+",pageid="+pageID;
            res.resultCode=-1;
            res.errorMessage= formatException.getMessage();
            res.rows = 0;
        } catch (final ServerException e) {
            res.action="pageGetProportion, documentID="+documentID+",pageid="+pageID;
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Closes a document after mapping its id; on success it returns the new Result without setting
     * any field. sessionID is read without the empty-string default of getSessionId, so a missing
     * one is passed on as returned by getBase64Decoded.
     */
    private Result documentClose(final HttpServletRequest request, final boolean decode) {
        final String documentID=getDocumentId(request,decode);
        final String sessionID=CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode);
        final Result res=new Result();
        try{
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            documentBean.close(sessionID, theDocumentID);
        }catch(final ServerException e){
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.action="documentClose("+sessionID+","+documentID+")";
            res.rows = 0;
        }
        return res;
    }

    /**
     * Reports the page count of a document wrapped in a pageCount element, with rows 1; for
     * example 12 pages give <pageCount>12</pageCount>.
     */
    private Result documentGetPageCount(final HttpServletRequest request, final boolean decode, Result res) {
        try{
            final String documentID=getDocumentId(request,decode);
            final String sessionID = getSessionId(request, decode);
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            final int pageCount=documentBean.getPageCount(sessionID, theDocumentID);
            res=new Result();

            res.rows=1;
            res.xmlresult="<pageCount>"+ CASUtils.string2xml(String.valueOf(pageCount))+"</pageCount>";

        }catch(final ServerException e){
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Asks the document bean whether the mapped document exists and returns "true" or "false"
     * inside a documentExist element whose name attribute is the client documentID, inserted
     * without escaping.
     */
    private Result documentExist(final HttpServletRequest request, final boolean decode, Result res) {
        try{
            final String documentID=getDocumentId(request,decode);
            final String sessionID = getSessionId(request, decode);
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            final Boolean documentExist=documentBean.documentExists(sessionID, theDocumentID);
            res=new Result();
            res.rows=1;
            res.xmlresult="<documentExist name=\""+documentID+"\">\n";

            res.xmlresult+= CASUtils.string2xml(String.valueOf(documentExist))+"</documentExist>";

        }catch(final ServerException e){
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Gives an empty string when sessionID is absent; handlers that read sessionID directly
     * instead can pass a null on to the beans.
     */
    private String getSessionId(final HttpServletRequest request, final boolean decode) {
        return CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode), "");
    }

    /**
     * Gives an empty string when documentID is absent, so the id lookup and the beans receive ""
     * rather than null.
     */
    private String getDocumentId(final HttpServletRequest request, final boolean decode) {
        return CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("documentID"),decode), "");
    }

    /**
     * Concatenates the XML of every ScopeResult returned for the session inside a rows element; a
     * null array gives "<rows></rows>" with rows 0.
     */
    private Result getScope(final HttpServletRequest request, final boolean decode, Result res) {
        try {
            final ScopeResult[] scope=publication.getScope(getSessionId(request, decode));
            res=new Result();
            res.xmlresult="<rows>";
            res.rows = 0;
            if(scope!=null){
                for(int i=0;i<scope.length;i++){
                    final ScopeResult rs =  scope[i];
                    res.xmlresult+= rs.toXML();
                }
                res.rows = scope.length;
            }
            res.xmlresult+="</rows>";
        } catch (final ServerException e) {
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }


    /**
     * Returns an empty document list; only the elapsed time is reported in the action.
     */
    private Result getCachedDocumentList(final HttpServletRequest request, final boolean decode, Result res) {

        // The request, decode and incoming res are never read, and the two clock readings bracket
        // no work, so the action normally shows 0ms or 1ms.
        final long time=System.currentTimeMillis();
        res=new Result();
        res.rows = 0;
        res.xmlresult="";
        res.action=(System.currentTimeMillis()-time)+"ms";
        return res;
    }
    /**
     * Fills a document list only when forpreview is non-empty; then it takes a database connection
     * from the session and asks the publication bean for the documents to preview. Without
     * forpreview, documents stays null and the reply is an empty xmlresult with no error.
     */
    private Result getDocumentList(final HttpServletRequest request, final boolean decode, Result res) {

        // The level value is read and defaulted but the result is discarded, so level has no
        // effect on this operation.
        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("level"),decode),"0");
        final String onlyForPreview=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("forpreview"),decode),"");
        final String sessionID=CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode);

        ListResult[] documents = null;
        try {
            if(!onlyForPreview.equals("")) {
                // The session lookup happens only in the preview branch, so an invalid session id
                // goes unnoticed when forpreview is empty.
                final SessionInfo sessionInfo= SessionInfo.requireNormalSession(sessionID,this.getClass().getName());
                // The preview query gets panelStatementId, id1, id2, id3 and stringID, each
                // defaulted to an empty string, plus the fixed "1" and a connection obtained with
                // a throwaway Result.
                documents=publication.getDocumentToPreview(sessionID,CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatementId"),decode),""),
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id1"),decode),""),
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id2"),decode),""),
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("id3"),decode),""),
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("stringID"),decode),""),
                        "1",sessionInfo.getConn(new Result(), null));

            }

            res=new Result();
            final StringBuilder buff = new StringBuilder();
            if(documents!=null) {
                buff.append("<rows>");
                for (int i = 0; i < documents.length; i++) {
                    final ListResult document = documents[i];
                    // The true argument matches getOnlyDocumentList and getOnlyPublicationTree;
                    // getWindowBody passes false for the same call.
                    document.toXML(buff, true);
                }
                buff.append("</rows>");
                res.rows = documents.length;
                res.xmlresult = buff.toString();
            } else {
                res.xmlresult="";
            }
        } catch (final ServerException e) {
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Lists the spreads of a document through the publications bean and writes each non-null
     * entry's XML, from toXML(true), inside rows. rows counts the whole array, so null slots are
     * counted though they add no XML; three entries with one null give two row elements and rows
     * 3.
     */
    private Result getOnlySpreadList(final HttpServletRequest request, final boolean decode, Result res) {
        ListResult[] spreads=null;
        try {

            spreads=publications.getOnlySpreadList(  CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode),
                    CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationID"),decode),""),
                    getDocumentId(request,decode),
                    CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationSubStatement"),decode),""));
            res=new Result();
            if(spreads!=null){
                res.xmlresult="<rows>";
                for (int i = 0; i < spreads.length; i++) {
                    final ListResult spread = spreads[i];
                    if(spread!=null){
                        res.xmlresult+=spread.toXML(true);
                    }
                }
                res.xmlresult+="</rows>";
                res.rows = spreads.length;
            } else {
                res.xmlresult="";
            }
        } catch (final ServerException e) {
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Chooses a list by the type parameter, "publication" by default. "document" and "spread"
     * fetch the same lists as getOnlyDocumentList and getOnlySpreadList, "publication" returns an
     * empty success with no bean call, and any other value gives resultCode -100.
     */
    private Result getWindowBody(final HttpServletRequest request, final boolean decode, Result res) {
        ListResult[] entries=null;
        try {
            final String paramType=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("type"),decode),"publication");
            final String sessionID=CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode);
            res=new Result();
            // The empty block is intentional per its comment; entries stays null, so this type
            // ends with an empty xmlresult and resultCode untouched.
            if (paramType.equals("publication")) {
                // publications are served by their own operation
            } else if (paramType.equals("document")) {
                entries=publications.getDocumentList(  sessionID,
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatementId"),decode), "100090"),
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationID"),decode),""),
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationStatementID"),decode),""),
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("isBranch"),decode),"false"),
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("onlyExist"),decode),"false"));
            } else if (paramType.equals("spread")) {
                entries=publications.getOnlySpreadList(  sessionID,
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationID"),decode),""),
                        getDocumentId(request,decode),
                        CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationSubStatement"),decode),""));
            } else {
                res.resultCode=-100;
                res.errorMessage=" Unknown operation type: " + paramType;
                res.rows = 0;
            }
            // For an unknown type entries is null, so the empty xmlresult below goes out with the
            // -100 code set above.
            if(entries!=null){
                final StringBuilder bufRes = new StringBuilder();
                bufRes.append("<rows>");
                for (int i = 0; i < entries.length; i++) {
                    final ListResult entry = entries[i];
                    // Entries are written with toXML(bufRes, false) and without the null check the
                    // other list handlers make before calling toXML.
                    entry.toXML(bufRes, false);
                }
                bufRes.append("</rows>");
                res.xmlresult = bufRes.toString();
                res.rows = entries.length;
            } else {
                res.xmlresult="";
            }
        } catch (final ServerException e) {
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Finds how many pages one spread has. It fetches the document's spread XML, parses it into
     * DocumentSpreadInfo and picks the spread either from a page sequence number or from a spread
     * sequence number, preferring the page one when both are given.
     */
    private Result spreadGetPageCount(final HttpServletRequest request, final boolean decode) {
        final String sessionID=CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode);
        final String documentID=getDocumentId(request,decode);
        final String pageSequenceNo=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("pageSequenceNo"),decode),"");
        // The "-1" default means a request with neither parameter parses to -1 and ends with the
        // not-found error below.
        final String spreadSequenceNo=CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("spreadSequenceNo"),decode),"-1");

        Result res=new Result();
        try{
            final String theDocumentID = publicationsDB.getPucFileIdByFilename_WORKAROUND(sessionID, documentID);
            // The spread XML is requested in the 2.9 format that the v29 DocumentSpreadInfo parser
            // reads.
            final String options="xmlversion:2.9";
            final String xml=documentBean.getSpreads(sessionID, theDocumentID, options);
            final DocumentSpreadInfo si=new DocumentSpreadInfo(xml);
            int spreadSeq=-1;
            if(!pageSequenceNo.equals("")){
                spreadSeq=si.getSpreadSequenceFromPageSequence(pageSequenceNo);
            }else if(spreadSequenceNo.equals("")){
                res.action="spreadGetPageCount, documentID="+documentID+", pageSequenceNo="+pageSequenceNo+", spreadSequenceNo="+spreadSequenceNo;
                res.errorMessage="Invalid SpreadSequenceNumber.";
                res.resultCode=-1;
            }else{
                // A non-numeric value throws NumberFormatException, caught by the general
                // Exception handler with resultCode -1.
                spreadSeq=Integer.parseInt(spreadSequenceNo);
            }
            // Only a negative index is checked; an index past the last spread throws from get(),
            // which the general catch turns into resultCode -1. Example: four spreads and
            // spreadSequenceNo 2 give the page count of the third spread.
            if(si.getSpreads()!=null&&spreadSeq>=0){
                res.xmlresult=si.getSpreads().get(spreadSeq).getPagecount();

            }else{
                res.errorMessage="Spread of "+pageSequenceNo+" Page in "+documentID+" document not found.";
                res.resultCode=-1;
            }

        }catch(final ServerException e){
            res.action="spreadGetPageCount, documentID="+documentID+", pageSequenceNo="+pageSequenceNo+", spreadSequenceNo="+spreadSequenceNo;
            res.errorMessage=e.getLocalizedMessage();
            res.resultCode=e.getErrorCode();
        }catch (final Exception e) {
            res.action="spreadGetPageCount, documentID="+documentID+", pageSequenceNo="+pageSequenceNo+", spreadSequenceNo="+spreadSequenceNo;
            res.errorMessage=e.getLocalizedMessage();
            res.resultCode=-1;
        }
        return res;
    }

    /**
     * Fetches the document list through the publications bean with panelStatementId defaulting to
     * "100090", publicationID and publicationStatementID to empty strings, and isBranch and
     * onlyExist to "false", then writes the non-null entries inside rows.
     */
    private Result getOnlyDocumentList(final HttpServletRequest request, final boolean decode, Result res) {

        try {
            final ListResult[] documents=publications.getDocumentList(  CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode),
                    CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatementId"),decode), "100090"),
                    CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationID"),decode),""),
                    CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationStatementID"),decode), ""),
                    CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("isBranch"),decode),"false"),
                    CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("onlyExist"),decode),"false"));
            res=new Result();
            if(documents!=null) {
                final StringBuilder buff = new StringBuilder();
                buff.append("<rows>");
                for(int i=0;i<documents.length;i++) {
                    final ListResult document = documents[i];
                    if(document!=null) {
                        document.toXML(buff,true);
                    }
                }
                buff.append("</rows>");
                res.xmlresult = buff.toString();
                // rows is the array length, which counts null entries skipped in the loop above.
                res.rows = documents.length;
            } else {
                res.xmlresult = "";
            }
        } catch (final ServerException e) {
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * Fetches the publication tree from the publications bean; publicationID defaults to an empty
     * string, panelStatementId to "100090" and level to "0", and the non-null entries are written
     * inside rows.
     */
    private Result getOnlyPublicationTree(final HttpServletRequest request, final boolean decode, Result res) {
        ListResult[] publicationList;
        try {
            publicationList=publications.getOnlyPublicationTree( CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode),
                    CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("publicationID"),decode),""),
                    CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatementId"),decode),"100090"),
                    CASUtils.ifnull(CASUtils.getBase64Decoded(request.getParameter("level"),decode),"0"));
            res=new Result();
            if(publicationList!=null) {
                final StringBuilder buff = new StringBuilder();
                buff.append("<rows>");
                for(int i=0;i<publicationList.length;i++) {
                    final ListResult pub = publicationList[i];
                    if(pub!=null) {
                        pub.toXML(buff,true);
                    }
                }
                buff.append("</rows>");
                res.rows = publicationList.length;
                res.xmlresult = buff.toString();
            } else {
                res.xmlresult="";
            }
        } catch (final ServerException e) {
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getMessage();
            res.rows = 0;
        }
        return res;
    }

    /**
     * The Result built by the publications bean is returned as it is; on a ServerException the
     * error is logged and copied into res, which is new here because doGet passes null.
     */
    private Result updateFieldOfPublicationObject(final HttpServletRequest request, final boolean decode, Result res) {

        try {
            res = publications.updateFieldOfPublicationObject(
                    CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
                    CASUtils.getBase64Decoded(request.getParameter("objectName"), decode),
                    CASUtils.getBase64Decoded(request.getParameter("objectID"), decode),
                    CASUtils.getBase64Decoded(request.getParameter("fieldName"), decode),
                    CASUtils.getBase64Decoded(request.getParameter("panelStatmentID"), decode),
                    CASUtils.getBase64Decoded(request.getParameter("fieldValue"), decode));

        } catch (final ServerException e) {
            LOGGER.error("ServerException caught",e);
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getLocalizedMessage();
        }
        return res;
    }

    /**
     * Passes page fields to the publications bean; panelStatmentID and parentID default to empty
     * strings and spreadID to "0", while id, label, documentID, sort and deleted are passed
     * without defaults.
     */
    private Result pageInsertUpdate(final HttpServletRequest request, final boolean decode, Result res) {
        try {
            res = publications.pageInsertUpdate(CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
                    CASUtils.getBase64Decoded(request.getParameter("id"), decode),
                    CASUtils.getBase64Decoded(request.getParameter("label"), decode),
                    CASUtils.getBase64Decoded(request.getParameter("documentID"), decode),
                    CASUtils.getBase64Decoded(request.getParameter("sort"), decode),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatmentID"), decode), ""),
                    CASUtils.getBase64Decoded(request.getParameter("deleted"), decode),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("parentID"), decode), ""),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("spreadID"),decode),"0"));
        } catch (final ServerException e) {
            LOGGER.error("ServerException caught",e);
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getLocalizedMessage();
        }
        return res;
    }

    /**
     * Passes document fields to the publications bean; only panelStatmentID and parentID get
     * defaults, both empty strings, and the bean's Result becomes the reply.
     */
    private Result documentInsertUpdate(final HttpServletRequest request, final boolean decode, Result res) {
            try {
                res = publications.documentInsertUpdate(
                        CASUtils.getBase64Decoded(request.getParameter("sessionID"), decode),
                        CASUtils.getBase64Decoded(request.getParameter("id"), decode),
                        CASUtils.getBase64Decoded(request.getParameter("label"), decode),
                        CASUtils.getBase64Decoded(request.getParameter("handlingKey"), decode),
                        CASUtils.getBase64Decoded(request.getParameter("sort"), decode),
                        CASUtils.getBase64Decoded(request.getParameter("description"), decode),
                        CASUtils.getBase64Decoded(request.getParameter("publicationID"), decode),
                        CASUtils.getBase64Decoded(request.getParameter("active"), decode),
                        ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatmentID"), decode), ""),
                        CASUtils.getBase64Decoded(request.getParameter("deleted"), decode),
                        ifnull(CASUtils.getBase64Decoded(request.getParameter("parentID"), decode), ""));
            } catch (final ServerException e) {
                LOGGER.error("ServerException caught", e);
                if (res == null) res = new Result();
                res.resultCode = e.getErrorCode();
                res.errorMessage = e.getLocalizedMessage();
            }
            return res;
    }

    /**
     * Passes publication fields to the publications bean with the same defaulting as
     * documentInsertUpdate: empty strings for panelStatmentID and parentID, the other values as
     * decoded.
     */
    private Result publicationInsertUpdate(final HttpServletRequest request, final boolean decode, Result res) {
        try {
            res = publications.publicationInsertUpdate(
                    CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode),
                    CASUtils.getBase64Decoded(request.getParameter("id"),decode),
                    CASUtils.getBase64Decoded(request.getParameter("label"),decode),
                    CASUtils.getBase64Decoded(request.getParameter("publicationType"),decode),
                    CASUtils.getBase64Decoded(request.getParameter("projectID"),decode),
                    CASUtils.getBase64Decoded(request.getParameter("publicationID"),decode),
                    CASUtils.getBase64Decoded(request.getParameter("sort"),decode),
                    CASUtils.getBase64Decoded(request.getParameter("active"),decode),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatmentID"),decode),""),
                    CASUtils.getBase64Decoded(request.getParameter("description"),decode),
                    CASUtils.getBase64Decoded(request.getParameter("deleted"),decode),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("parentID"),decode),""));
        } catch (final ServerException e) {
            LOGGER.error("ServerException caught",e);
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getLocalizedMessage();
        }
        return res;
    }

    /**
     * Returns the publication types Result from the bean; a ServerException is logged and its code
     * and localized message go into a new Result.
     */
    private Result getPublicationTypes(final HttpServletRequest request, final boolean decode, Result res) {
        try {
            res = publications.getPublicationTypes(CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode));
        } catch (final ServerException e) {
            if (res==null) res=new Result();
            LOGGER.error("ServerException caught",e);
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getLocalizedMessage();
        }
        return res;
    }

    /**
     * Delegates the tree query with onlyactive defaulting to "1", withdeleted to "0" and
     * panelStatmentID, parentID, itemType and childID to empty strings. The catch sets resultCode
     * only, so an error reply carries no message.
     */
    private Result getPublicationTree(final HttpServletRequest request, final boolean decode, Result res) {
        try {
            res = publications.getPublicationTree(  CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("onlyactive"),decode),"1"),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("withdeleted"),decode),"0"),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("panelStatmentID"),decode),""),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("parentID"),decode),""),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("itemType"),decode),""),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("childID"),decode),"")
            );
        } catch (final ServerException e) {
            LOGGER.error("ServerException caught",e);
            if (res==null) res=new Result();
            res.resultCode=e.getErrorCode();
        }
        return res;
    }

    /**
     * Ends the session through the connection bean; documentID is only used in the log line, which
     * is written at error level on every logout.
     */
    private Result logoutSession(final HttpServletRequest request, final boolean decode) {
        final String sessionID=CASUtils.getBase64Decoded(request.getParameter("sessionID"),decode);
        final String documentID=ifnull(CASUtils.getBase64Decoded(request.getParameter("documentID"),decode),"");
        LOGGER.error("PublicationServett -> Session Logout -> "+sessionID+" docid="+documentID);
        final Result res=new Result();
        try {
            connection.logout(sessionID);
        }catch(final ServerException e){
            LOGGER.error("ServerException caught",e);
            res.resultCode=e.getErrorCode();
            res.errorMessage=e.getLocalizedMessage();
        }
        return res;
    }

    /**
     * Logs in through the connection bean and returns the new session id in res.sessionID.
     * customerID and role default to "default", the data set comes from db or, when db is absent,
     * from dataSetName, and workspaceName and language default to empty strings.
     */
    private Result login(final HttpServletRequest request, final boolean decode, Result res) {
        try{
            res = new Result();
            final SessionInfo si = connection.login(
                    CASUtils.getBase64Decoded(request.getParameter("user"),decode),
                    CASUtils.getBase64Decoded(request.getParameter("password"),decode),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("customerID"),decode),"default"),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("role"),decode),"default"),
                    ifnull(ifnull(CASUtils.getBase64Decoded(request.getParameter("db"),decode),CASUtils.getBase64Decoded(request.getParameter("dataSetName"),decode)),""),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("workspaceName"),decode),""),
                    ifnull(CASUtils.getBase64Decoded(request.getParameter("language"),decode),""),
                    3, false,"");
            // Calls that follow a successful login pass this value back as their sessionID
            // parameter.
            res.sessionID=si.getSessionid();
        } catch (final ServerException e) {


            LOGGER.error("ServerException caught",e);

            // res was created at the start of the try, so it is never null here; the code and
            // localized message of the failed login are copied into it.
            res.resultCode=e.getErrorCode();
            res.errorMessage = e.getLocalizedMessage();

        }
        return res;
    }

    /**
     * POST requests reach this empty override and get no body, so every operation must be called
     * with GET.
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

    }
}
