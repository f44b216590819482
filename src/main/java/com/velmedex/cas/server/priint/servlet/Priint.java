/*
 * Serves GET requests at /priint that run a template for one record and return the resulting PDF
 * as a download. doGet reads operationName and sends only "execTemplate" to execTemplate; any
 * other value is answered through the inherited error method. execTemplate verifies the caller's
 * session and opens a child session for the request. It stores every request parameter as a user
 * property of that session, runs the template through idsExecTemplate and asks the document bean
 * for a PDF. The document is then closed and the child session logged out in a finally block, and
 * the elapsed time and error flag go to setStats.
 */
package com.velmedex.cas.server.priint.servlet;

import com.priint.pubserver.util.PubServerUtils;
import com.velmedex.cas.filedownload.FileDownload;
import com.velmedex.cas.server.servlet.CometServlet;
import com.velmedex.server.ejb.connection.ConnectionLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentLocal;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;
import com.velmedex.server.utils.ParamUtils;

import java.io.IOException;
import java.util.Map;

import javax.activation.DataHandler;
import javax.ejb.EJB;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/priint")
public class Priint extends CometServlet implements Servlet 
{
  private final static Logger LOGGER = LoggerFactory.getLogger(Priint.class);
 
  private static final long serialVersionUID = -1265670424842028628L;

	/**
	 * Injected beans: connection verifies sessions, stores user properties and logs out; document
	 * runs templates, renders PDFs and closes documents.
	 */
	@EJB
  private ConnectionLocal connection;
	@EJB
  private DocumentLocal document;
	
  protected void doGet (final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
  {
    errorOccured = false;
    // Fixed to false and passed on to every getBase64Decoded call made by execTemplate and
    // processParameters.
    final boolean decode = false;
    // With the empty-string default, a request without operationName falls through to the
    // wrong-operation-name error.
    final String operationName = CASUtils.ifnull (CASUtils.getBase64Decoded(request.getParameter ("operationName"), false), "");
    if (operationName != null) 
      {
      if (operationName.equals("execTemplate"))
        {
         execTemplate (request, response, decode);
        } 
       else
         error(request,response,"Error [-1]: Wrong operation name.");
      } 
        else error(request,response,"Error [-1]: Wrong request.");
   }

  protected void doPost (final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
    }

  private void execTemplate (final HttpServletRequest request, final HttpServletResponse response, boolean decode) throws IOException
    {
    // Retrive Parameters
    long time = System.currentTimeMillis();
    // This local flag, not the field set in doGet, is what setStats receives.
    boolean errorOccured = false;
    String sessionID = null;
    try 
      {
      final String db = CASUtils.ifnull (CASUtils.getBase64Decoded (request.getParameter ("db"), decode), "demo");
      final String templateID = CASUtils.getBase64Decoded (request.getParameter ("templateid"), decode);
      final String id = CASUtils.ifnull (CASUtils.getBase64Decoded (request.getParameter ("id"), decode), "1");
      final String id2 = CASUtils.ifnull (CASUtils.getBase64Decoded (request.getParameter ("id2"), decode), "0");
      final String id3 = CASUtils.ifnull (CASUtils.getBase64Decoded (request.getParameter ("id3"), decode), "0");
      final String strid = CASUtils.ifnull (CASUtils.getBase64Decoded (request.getParameter ("strid"), decode), "");
      // Missing id parts take their defaults, so id=5 alone gives "5,0,0,".
      final String recordID = id + "," + id2 + "," + id3 + "," + strid;
      // The child session is used for this request only and is logged out in the inner finally
      // block.
      SessionInfo session = connection.verifySession (CASUtils.getBase64Decoded (request.getParameter ("sessionID"), decode), db, 2).getNewChildSession();
      sessionID = session.getSessionid();
      String documentID = null;
      try 
        {
        // Runs before the template executes, so the properties are already set on the child
        // session when execTemplate is called.
        this.processParameters(request, decode, sessionID);
        if (templateID == null || (templateID !=null && templateID.equals("")))
          throw new Exception ("templateID (" + templateID + ") is null.");
        // The plain Exception thrown above is not a ServerException, so it skips the inner catch
        // and is reported by the outer one as code -4.
        documentID = idsExecTemplate (sessionID, recordID, templateID, "");
        byte[] pdf = null;
        DataHandler data = null;
        final String options = "spreads:false;";
        data = document.generatePDF (sessionID, documentID, "", options);
        if (data != null) 
          pdf = CASUtils.getBytes (data);
        if (pdf != null) 
          {
          ServletOutputStream out = response.getOutputStream();
          // With db demo, id 5, other ids defaulted and template 7 this gives
          // "demo_id1-5_id2-0_id3-0_strid-_template-7.pdf".
          final String fileName = db + "_id1-" + id + "_id2-" + id2 + "_id3-" + id3 + "_strid-" + strid + "_template-" + templateID + ".pdf"; 
          response.setContentType (FileDownload.getMimeFormat (fileName));
          // Sends both the plain filename and the filename* form, with convertToASCIIString
          // applied to the filename* value.
          response.setHeader ("Content-Disposition", "attachment; filename=" + FileDownload.getFileName(fileName)+ "; filename*=UTF-8''" + PubServerUtils.convertToASCIIString(FileDownload.getFileName(fileName)));
          response.setContentLength (pdf.length);
          out.write (pdf);
          out.flush ();
          out.close ();
          } else 
            error(request,response,"Error [-3]: It was not possible to create requested PDF Document.");
        } catch (ServerException e) 
          {
          // ServerExceptions caught here are answered to the client and do not reach the outer
          // handlers, so errorOccured stays false for them.
          error(request,response,"Error [" + e.getCode() + "]: " + e.getMessage());
        } finally 
          {
          if (session != null) 
            {
            if (documentID != null) 
              {
              // Close failures are ignored so that the logout below still runs.
              try 
                {
                document.close(sessionID, documentID);
              } catch (Exception e) 
                {    
                }
            }
            try 
              {
             connection.logout (sessionID);
            } catch (Exception e) 
              {
              }
          }
        }
      } catch (ServerException e) 
      {
      errorOccured = true;
      // Reached when verifySession fails, before any child session exists, so there is nothing to
      // log out.
      LOGGER.error ("execTemplate: [" + e.getErrorCode() + "]: " + e.getLocalizedMessage() + ", cause=" + clean (e.getCause()), e);
      error(request,response,"Error [" + e.getErrorCode() + "]: " + e.getLocalizedMessage()+ extractStackTrace(e));
      return;
    } catch (Exception e) {
      errorOccured = true;
      // Exception - Something is going really wrong !
      LOGGER.error("execTemplate: [-4]: " + e.getLocalizedMessage() + ", cause=" + clean (e.getCause()), e);
      error(request,response, "Error [-4]: " + e.getLocalizedMessage() + extractStackTrace(e));
      return;
    } finally {
      // Integer division gives whole seconds: 2500 ms becomes 2.
      time = (System.currentTimeMillis() - time) / 1000;
      setStats (time, errorOccured);
      // debug=1, in any letter case, adds a timing line with the caller's host, address, URL and
      // browser type.
      if (CASUtils.ifnull (CASUtils.getBase64Decoded(request.getParameter ("debug"), decode), "0").equalsIgnoreCase("1")) 
        {
        LOGGER.info("priint.execTemplate: executed in " + time + " sec., request from "+ request.getRemoteHost() + " host, address: " + getRemoteAddress(request) + ", url:" + request.getRequestURL() + ", file="+ sessionID + ".pdf, browser=" + FileDownload.getBrowserType(request));
      }
    }
  }

  /**
   * ServerExceptions are rethrown unchanged; any other failure, including from parsing recordID or
   * templateID, is wrapped as code 11 with the stack trace appended.
   */
  public String idsExecTemplate(String sessionID, String recordID, String templateID, String setupOptions) throws ServerException
    {
    String result = "";
    try 
      {
      if (document == null)
        throw new ServerException(-1, "Priint", "Document EJB ist not initialized.");
      result = document.execTemplate(sessionID, null, ParamUtils.parseRecordID(recordID, false), ParamUtils.parseInt (templateID, false), ParamUtils.parseString(setupOptions, true, ""), null);
      } catch (ServerException e) 
      {
      throw e;
    } catch (Exception e) 
      {
      throw new ServerException(11, this, e.getLocalizedMessage() + extractStackTrace(e));
    }
    return(result);
  }
  
  /**
   * User Properties
   * 
   * All request parameters are stored as user properties of the current session.
   *  
   * @param request
   * @param decode
   * @param sessionID
   * @throws ServerException
   */
 private void processParameters (final HttpServletRequest request, boolean decode, String sessionID) throws ServerException
    {
    // Every parameter is stored, including sessionID, db and debug, and a missing value is stored
    // as "".
    String value = null, key= null;
    Map<String, String[]> params = request.getParameterMap();
    Object[] keys;
    // Param.
    if (params != null)
      { keys = params.keySet().toArray (); 
        if (keys != null)
           for (int i = 0; i < keys.length; i++)  
             {
             if (keys[i] != null)  
               { key = (String) keys[i];
                 // operationName is always read with decode false, matching how doGet reads it.
                 if (key.equals("operationName"))
                   value =  CASUtils.ifnull (CASUtils.getBase64Decoded (request.getParameter (key), false), "");
                   else value = CASUtils.ifnull (CASUtils.getBase64Decoded (request.getParameter (key), decode), "");
                 // The debug flag is read again for each key, so with debug=1 every key and value
                 // is logged.
                 if (CASUtils.ifnull (CASUtils.getBase64Decoded (request.getParameter ("debug"), decode), "0").equalsIgnoreCase("1")) 
                   LOGGER.error("execTemplate: param = " + key + ", value = " + value);
                 connection.setUserProperty (sessionID, key, value);
                }
            }
        }
    }
}
