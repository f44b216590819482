/*
 * Collects the parameters of an upload request into one object of public, mutable String fields,
 * with the boolean-like flags held as text. getInstance fills the request-backed fields once,
 * replacing each missing parameter with a default. Other fields (uploadDir, fileOut, out,
 * partName, newDocumentId) are not read from the request and are left for the caller to set while
 * processing the upload.
 */
package com.velmedex.cas.fileupload;

import com.velmedex.server.utils.CASUtils;

import java.io.File;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

public class FileUploadParameters {
	
	/**
	 * Private, so getInstance is the only way to create an instance.
	 */
	private FileUploadParameters() {
		
	}
	
	public static FileUploadParameters getInstance(HttpServletRequest request) {
		FileUploadParameters instance = new FileUploadParameters();
		instance.pathValue = CASUtils.ifnull(request.getParameter("path"), "");
		instance.parentID = CASUtils.ifnull(request.getParameter("parentID"), "");
		instance.sessionID = CASUtils.ifnull(request.getParameter("sessionID"), "");
		instance.documentID = CASUtils.ifnull(request.getParameter("documentID"), "");
		instance.createDir = CASUtils.ifnull(request.getParameter("createDir"), "false");
		// A missing importID becomes "false", not the empty string the field starts with.
		instance.importID = CASUtils.ifnull(request.getParameter("importID"), "false");
		instance.registerInDB = CASUtils.ifnull(request.getParameter("registerInDB"), "false");
		// Not defaulted: publicationID stays null when the parameter is absent, so callers must
		// check for null.
		instance.publicationID = request.getParameter("publicationID");
		instance.isMaster = CASUtils.ifnull(request.getParameter("isMaster"), "false");
		instance.fileNameParam = CASUtils.ifnull(request.getParameter("fileName"), "");
		instance.masterFileName = CASUtils.ifnull(request.getParameter("masterFileName"), "");
		instance.documentDescription = CASUtils.ifnull(request.getParameter("documentDescription"), "");
		instance.processId = CASUtils.ifnull(request.getParameter("processId"), "");
		instance.responsibleId = CASUtils.ifnull(request.getParameter("responsibleId"), "");
		instance.startDate = CASUtils.ifnull(request.getParameter("startDate"), "");
		instance.endDate = CASUtils.ifnull(request.getParameter("endDate"), "");
		instance.url = CASUtils.ifnull(request.getParameter("url"), "");
		instance.addWorkflow =  CASUtils.ifnull(request.getParameter("addWorkflow"), "false");
		instance.importSetID =  CASUtils.ifnull(request.getParameter("importSetID"), "");
		instance.createOnlyMasterDocument =  CASUtils.ifnull(request.getParameter("createOnlyMasterDocument"), "false");
		instance.reuploadMasterDocument = CASUtils.ifnull(request.getParameter("reuploadMasterDocument"), "false");
		// Read from the parameter "documentAlterName", which differs from the field name.
		instance.alterDocumentName = CASUtils.ifnull(request.getParameter("documentAlterName"), "");
		return instance;
	}
	
	public String pathValue = "";
	public String parentID = "";
	public String sessionID = "";
	public String documentID = "";
	public String createDir = "false";  
	public String importID = ""; 
	public String registerInDB = "false";		// true: document will be registered in database
	public String publicationID = null;
	public String isMaster = "false";	// Is current document a master file?
	public String createOnlyMasterDocument = "false";
	public String fileNameParam = "";
	public String masterFileName = "";
	public String documentDescription = "";
	public String processId = "";
	public String responsibleId = "";
	public String startDate = "";
	public String endDate = "";
	public String url = "";
	public String addWorkflow = "false";
	/**
	 * Never read from the request; stays "0" until a caller assigns it.
	 */
	public String newDocumentId = "0";
	public String reuploadMasterDocument = "false";
	public String importSetID = "";
	public String alterDocumentName = "";
	
	/**
	 * These three stay null until the upload code assigns a target folder, output file and writer.
	 */
	public File uploadDir = null;
	public File fileOut = null;
	public PrintWriter out = null;
	
	/**
	 * Not set by getInstance; starts empty.
	 */
	public String partName = "";
}
