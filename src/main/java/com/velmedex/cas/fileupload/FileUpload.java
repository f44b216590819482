/*
 * Accepts multipart POST uploads and, for each file part, picks one of several storage routines
 * from flags that FileUploadParameters.getInstance reads from the request before the body is
 * parsed; parameter parts in the body are only echoed back. The routines write into the upload
 * directory, a session image folder, import folders, or the document root's publication and
 * master_documents folders, and some register the file through the publications, document and
 * workflow beans. One FileUploadParameters object carries the response writer, current part name,
 * target file and new document id from doPost into the helpers. renameFile expects fileOut to be
 * set first and to end in ".tmp".
 */
package com.velmedex.cas.fileupload;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;
import com.velmedex.cas.server.CometServer;
import com.velmedex.cas.server.importmodule.ImportLocal;
import com.velmedex.server.ejb.admin.AdminLocal;
import com.velmedex.server.ejb.cometData.CometDataLocal;
import com.velmedex.server.ejb.cometData.report.RepPublicationLocal;
import com.velmedex.server.ejb.cometData.report.workflow.NewWorkflowLocal;
import com.velmedex.server.ejb.cometData.report.workflow.WfmActionLocal;
import com.velmedex.server.ejb.cometData.report.workflow.WfmPersonLocal;
import com.velmedex.server.ejb.cometData.report.workflow.WfmStatusLocal;
import com.velmedex.server.ejb.cometData.report.workflow.WfmWorkfolderLocal;
import com.velmedex.server.ejb.cometData.report.workflow.WfmWorkitemLocal;
import com.velmedex.server.ejb.cometData.report.workflow.WorkflowLocal;
import com.velmedex.server.ejb.connection.SessionInfo;
import com.velmedex.server.ejb.document.DocumentLocal;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.indesignserver.proxy.DocumentMetadata;
import com.velmedex.server.ejb.mail.MailLocal;
import com.velmedex.server.ejb.persistence.CometPersistenceLocal;
import com.velmedex.server.ejb.publication.PublicationsDBLocal;
import com.velmedex.server.entities.cometStandard.PucFile;
import com.velmedex.server.entities.cometStandard.report.workflow.WfmStatus;
import com.velmedex.server.entities.stagingarea.ImpDtd;
import com.velmedex.server.entities.stagingarea.ImpDtdxprofile;
import com.velmedex.server.entities.stagingarea.ImpImportset;
import com.velmedex.server.exception.InvalidSessionException;
import com.velmedex.server.exception.ServerException;
import com.velmedex.server.utils.CASUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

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
 * Servlet implementation class FileUpload. Receives multipart file uploads and
 * stores them depending on the request parameters.
 */
@WebServlet("/FileUpload")
public class FileUpload extends HttpServlet implements Servlet {

	private final static Logger LOGGER = LoggerFactory.getLogger(FileUpload.class);
	private static final long serialVersionUID = -3173893709386636864L;

	@EJB
	private AdminLocal admin;
	@EJB
	private DocumentLocal document;
	@EJB
	private PublicationsDBLocal publicationsDB;
	@EJB
	private RepPublicationLocal pub;
	@EJB
	private WfmWorkfolderLocal wFolder;
	@EJB
	WfmWorkitemLocal workItemLocal;
	@EJB
	WfmPersonLocal person;
	@EJB
	NewWorkflowLocal newWorkflowLocal;
	@EJB
	WorkflowLocal statusOfObjectLocal;
	@EJB
	WfmStatusLocal statusLocal;
	@EJB
	WfmActionLocal actionLocal;
	@EJB
	CometServer cometServer;
	@EJB
	MailLocal mailLocal;
	/**
	 * Supplies the upload directory, the document root path and the renderer file type that the
	 * routines build their paths from.
	 */
	@EJB
	private InDesignServerSettings settings;
	@EJB
	private ImportLocal importLocal;
	/**
	 * Reads and rewrites PucFile records when a master document is uploaded again, and sets the
	 * description of new master documents.
	 */
	@EJB
	private CometDataLocal cometData;
	@EJB
	private CometPersistenceLocal cometPersistence;


	/*
	 * (non-Java-doc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request,
	 * HttpServletResponse response)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Shows a bare HTML form that posts a single file field back to this servlet as
		// multipart/form-data, for manual testing.
		String html = "<html><head><title>Werk II GmbH Upload Servlet V1.01.500M</title></head></br></br>" +
				"<form method=\"post\" action=\"FileUpload\" enctype=\"multipart/form-data\">" +
				"File: <input type=\"file\" name=\"fileName\" size=\"100\">&nbsp;&nbsp;" +
				"<input type=\"submit\" value=\"Upload\"></html>";
		response.getWriter().println(html);
	}

	/*
	 * (non-Java-doc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request,
	 * HttpServletResponse response)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// Prefix for the console traces below, so they can be told apart from other output.
		String procName = "FileUpload.doPost(): ";
		FileUploadParameters parameters = FileUploadParameters.getInstance(request);
		// Every routine except the session image upload builds its target path under this
		// directory, so it is created up front when missing.
		parameters.uploadDir = new File(this.settings.getUploadDirectory());
		if (!parameters.uploadDir.exists()) {
			CASUtils.recursiveCreateDirectories(parameters.uploadDir.getAbsolutePath());
		}
		// Stored on the parameters object so each helper can add its own status line to the same
		// plain-text response.
		parameters.out = response.getWriter();
		response.setContentType("text/plain");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		// An Expires value of 0 is a date in the past, so together with the two headers above the
		// status text is never cached.
		response.setDateHeader("Expires", 0);
		parameters.out.println("Werk II GmbH Upload Servlet V4.0");
		MultipartParser multipartParser = null;
		try {
			// The second argument is the maximum request size in bytes, 1073741824 or 1 GiB; the
			// parser rejects larger bodies.
			multipartParser = new MultipartParser(request, 1073741824);
			System.out.println(procName + "FileUpload multipartParser = " + multipartParser);
			System.out.println(procName + "FileUpload part = " + multipartParser);
			Part part;
			// readNextPart returns null once the body is used up, which ends the loop.
			while ((part = multipartParser.readNextPart()) != null) {
				// Kept on the parameters object because the helpers print it in their per-file
				// status lines.
				parameters.partName = part.getName();
				System.out.println(procName + "part != null, partName = " + parameters.partName);
				if (part.isParam()) {
					ParamPart paramPart = (ParamPart) part;
					String partValue = paramPart.getStringValue();
					System.out.println(procName + "parameter part: name = " + parameters.partName + ", value = " + partValue);
					parameters.out.println("param; name = " + parameters.partName + ", value = " + partValue);
				} else if (part.isFile()) {
					FilePart filePart = (FilePart) part;
					String fileName = filePart.getFileName();
					// A null file name comes from an empty file field. Otherwise ".tmp" is
					// appended so renameFile can write under a temporary name and then strip the
					// last four characters: "a.pdf" is written as "a.pdf.tmp" and renamed back to
					// "a.pdf". The three master/document routines ignore this name.
					if (fileName != null) {
						fileName = fileName + ".tmp";
					}
					// The order of these checks sets priority. createDir "true" wins over
					// everything. An empty parentID then chooses among the import routines.
					// Otherwise reuploadMasterDocument, createOnlyMasterDocument and parentID "0"
					// or "-1" are tried in turn. Any other parentID with neither flag set drops
					// the file without a response line.
					if (parameters.createDir.equals("true")) {
						// EEV demo upload
						eevDemoUpload(filePart, fileName, parameters);
					} else if (parameters.parentID.equals("")) {
						// importID "false" (trimmed, any case) means there is no import session,
						// so importSetID chooses between a plain store and an import-set store.
						// Any other importID is used as a folder name.
						if (parameters.importID.trim().toLowerCase().equals("false")) {
							if (parameters.importSetID.equals("")) {
								originalUpload(filePart, fileName, parameters);
							} else {
								importUpload(filePart, fileName, parameters);
							}
						} else {
							importSessionidUpload(filePart, fileName, parameters);
						}
					} else if (parameters.reuploadMasterDocument.equals("true")) {
						reuploadMasterDocument(filePart, parameters);
					} else if (parameters.createOnlyMasterDocument.equals("true")) {
						createMasterdocumentUpload(filePart, parameters);
					} else if (parameters.parentID.equals("0") || parameters.parentID.equals("-1")) {
						indesignDocumentUpload(filePart, parameters);
					}
				}
			}
		} catch (IOException ioe) {
			// Covers errors from parsing the body. The helpers catch their own IOExceptions. The
			// return still runs the finally block.
			LOGGER.error("error reading or saving file", ioe);
			parameters.out.println("\n\nerror reading or saving file:\n" + ioe.getLocalizedMessage());
			return;
		} finally {
			// free resources
			parameters.out.flush();
			// Closing the writer ends the response. The fields are cleared so the parameters
			// object holds no writer or file references after the request.
			parameters.out.close();
			parameters.out = null;
			parameters.partName = "";
			multipartParser = null;
			parameters.fileOut = null;
			parameters.uploadDir = null;
		}
	}

	/**
	 * Stores the file under "<session tmp path>/images" for a valid session. An invalid session
	 * only logs a warning and the file is skipped without a response line. mkdir creates just the
	 * last folder, so the session tmp path must already exist, and permissions are opened only
	 * when the folder was created here.
	 */
	private void eevDemoUpload(FilePart filePart, String fileName, FileUploadParameters parameters) {
		try {
			if (fileName != null) {
				SessionInfo sessionInfo = null;
				try {
					sessionInfo = SessionInfo.requireNormalSession(parameters.sessionID, this.getClass().getName());
				} catch (InvalidSessionException e) {
					LOGGER.warn("Unable to get session for session id '" + parameters.sessionID + "'", e);
					sessionInfo = null;
				}
				if (sessionInfo != null) {
					String imgDirPath = sessionInfo.getTmpPath() + "/images";
					File imgDir = new File(imgDirPath);
					if (!imgDir.exists()) {
						if (imgDir.mkdir()) {
							CASUtils.chmod777(imgDir);
						}
					}
					// The empty ".tmp" file is created before renameFile writes into it and then
					// renames it without the suffix.
					parameters.fileOut = new File(imgDirPath + "/" + fileName);
					if (!parameters.fileOut.exists()) {
						parameters.fileOut.createNewFile();
					}
					this.renameFile(filePart, fileName, parameters);
				}
			}
		} catch (IOException ioe) {
			LOGGER.error("IO Exception: " + ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	/**
	 * Builds the target as uploadDir + pathValue + "/" + fileName. pathValue is appended as is, so
	 * it needs a leading separator: "/data/up" with "/in" and "a.pdf.tmp" gives
	 * "/data/up/in/a.pdf.tmp". The folder is not created here, so a missing folder makes writeTo
	 * fail, and that error is reported in the response.
	 */
	private void originalUpload(FilePart filePart, String fileName, FileUploadParameters parameters) {
		try {
			if ((parameters.uploadDir != null) && (fileName != null)) {
				String fullPath = parameters.uploadDir.getPath() + parameters.pathValue;
				File directory = new File(fullPath);
				File target = new File(directory + "/" + fileName);
				// A pathValue or file name that climbs out of the upload directory is only logged;
				// the client gets no response line for this file.
				if (!isWithinDirectory(parameters.uploadDir, target)) {
					LOGGER.warn("Rejected upload target outside of upload directory: " + target.getPath());
					return;
				}
				parameters.fileOut = target;
				this.renameFile(filePart, fileName, parameters);
			}
		} catch (IOException ioe) {
			LOGGER.error("IO Exception: " + ioe.getMessage());
			ioe.printStackTrace();
			parameters.out.println("\n\nerror reading or saving file:\n" + ioe.getLocalizedMessage());
		}
	}

	/**
	 * Stores the file in "<uploadDir><pathValue>/imp_<importSetID>", creating the folder after the
	 * containment check. It then follows import set, then profile, then DTD, taking the first
	 * entry at each step, and writes that DTD's text next to the upload. A null or empty result at
	 * any step stops silently, and a ServerException is only logged; the uploaded file stays
	 * stored either way.
	 */
	private void importUpload(FilePart filePart, String fileName, FileUploadParameters parameters) {
		try {
			if (parameters.uploadDir != null) {
				if (fileName != null) {
					String fullPath = parameters.uploadDir.getPath() + parameters.pathValue + "/imp_"
							+ parameters.importSetID;
					File directory = new File(fullPath);
					if (!isWithinDirectory(parameters.uploadDir, new File(directory + "/" + fileName))) {
						LOGGER.warn("Rejected upload target outside of upload directory: " + fullPath);
						return;
					}
					if (!directory.exists()) {
						CASUtils.recursiveCreateDirectories(fullPath);
					}
					parameters.fileOut = new File(directory + "/" + fileName);
					this.renameFile(filePart, fileName, parameters);
					fileName = fileName.substring(0, fileName.length() - 4);
					try {
						ImpImportset[] impSets = this.importLocal.getImportSet(parameters.sessionID, parameters.importSetID, "-1");
						if ((impSets != null) && (impSets.length > 0)) {
							ImpImportset impSet = impSets[0];
							if (impSet != null) {
								ImpDtdxprofile[] crossX = this.importLocal.getImpDtdXprofile(parameters.sessionID,
										impSet.getProfileId(), "");
								if ((crossX != null) && (crossX.length > 0)) {
									ImpDtdxprofile cross = crossX[0];
									if (cross != null) {
										ImpDtd[] dtds = this.importLocal.getImpDtd(parameters.sessionID, cross.getDtdId());
										if ((dtds != null) && (dtds.length > 0)) {
											ImpDtd dtd = dtds[0];
											if (dtd != null) {
												BufferedWriter writer = null;
												try {
													// FileWriter overwrites any existing file of the
													// DTD's name and uses the platform default charset.
													// A null DTD body is written as an empty file.
													writer = new BufferedWriter(new FileWriter(
															directory + "/" + dtd.getDtdName()));
													writer.write(CASUtils.ifnull(dtd.getDtd(), ""));
												} catch (IOException e) {
													LOGGER.error("IO Exception: " + e.getMessage());
													e.printStackTrace();
												} finally {
													try {
														if (writer != null) {
															writer.close();
														}
													} catch (IOException e) {
														LOGGER.error("IO Exception: " + e.getMessage());
														e.printStackTrace();
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (ServerException se) {
						LOGGER.error("ServerException occured: " + se);
					}
				}
			}
		} catch (IOException ioe) {
			LOGGER.error("IO Exception: " + ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	/**
	 * Stores the file in "<uploadDir>/<importID>". The containment check runs before the folder is
	 * created, so a rejected importID leaves no folder behind.
	 */
	private void importSessionidUpload(FilePart filePart, String fileName, FileUploadParameters parameters) {
		try {
			if ((parameters.uploadDir != null) && (fileName != null)) {
				String fullPath = parameters.uploadDir.getPath() + "/" + parameters.importID;
				File directory = new File(fullPath);
				if (!isWithinDirectory(parameters.uploadDir, new File(directory + "/" + fileName))) {
					LOGGER.warn("Rejected upload target outside of upload directory: " + fullPath);
					return;
				}
				CASUtils.recursiveCreateDirectories(fullPath);
				parameters.fileOut = new File(directory + "/" + fileName);
				this.renameFile(filePart, fileName, parameters);
			}
		} catch (IOException ioe) {
			LOGGER.error("IO Exception: " + ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	private void reuploadMasterDocument(FilePart filePart, FileUploadParameters parameters) {
		LOGGER.info("reuploadMasterDocument ");
		try {
			String masterPubPath = "";
			File originalPath = null;
			SessionInfo sessionInfo = SessionInfo.requireNormalSession(parameters.sessionID,
					this.getClass().getName());
			PucFile[] pucFiles = this.cometData.getPucFiles(parameters.sessionID, "","", parameters.documentID);
			if (null != pucFiles) {
				if (pucFiles.length > 0) {
					PucFile pucFile = pucFiles[0];
					if (null != pucFile) {
						masterPubPath = pucFile.getFilepath();
					}
				}
			}
			if ("".equals(masterPubPath)) {
				String parentDirPath = this.settings.getDocumentRootPath();
				LOGGER.info("DocumentRootPath " + parentDirPath);
				// A path starting with two backslashes is a UNC share and keeps its backslashes.
				// Any other root has backslashes turned into slashes, so "C:\docs" becomes
				// "C:/docs/<label>/master_documents".
				if (!parentDirPath.startsWith("\\\\")) {
					parentDirPath = parentDirPath.replace("\\", "/");
				}
				// setting masterdirectory path for the publication
				if (parentDirPath.startsWith("\\\\")) {
					masterPubPath = parentDirPath + "\\" + sessionInfo.getDataSetLabel()
							+ "\\master_documents";
				} else {
					masterPubPath = parentDirPath + "/" + sessionInfo.getDataSetLabel()
							+ "/master_documents";
				}
				LOGGER.info("MasterDocumentRootPath " + parentDirPath);
			}
			originalPath = new File(masterPubPath);
			// Rejects a fileNameParam such as "../x" that would resolve outside the master folder;
			// only a log entry is written.
			if (!isWithinDirectory(originalPath, new File(originalPath, parameters.fileNameParam))) {
				LOGGER.warn("Rejected upload target outside of master documents directory: " + parameters.fileNameParam);
				return;
			}
			File existingFile = null;
			// When the folder is missing and cannot be created, the default master_documents
			// folder is used if it exists, otherwise the upload is abandoned. The PucFile record
			// is then saved again with its file path pointing at the folder in use, with all other
			// fields copied unchanged.
			if (!originalPath.exists()) {
				if (originalPath.mkdirs()) {
					CASUtils.chmod777(originalPath);
				} else {
					if (!new File(this.settings.getDocumentRootPath() + File.separator
							+ sessionInfo.getDataSetLabel() + File.separator + "master_documents").exists()) {
						LOGGER.error("Original  File folder not exist. The default path: "
								+ this.settings.getDocumentRootPath() + File.separator + sessionInfo.getDataSetLabel()
								+ File.separator + "master_documents also not exist. The attempt to add the path again fails");
						return;
					} else {
						originalPath = new File(this.settings.getDocumentRootPath() + File.separator
								+ sessionInfo.getDataSetLabel() + File.separator + "master_documents");
					}
				}
				existingFile = new File(originalPath.getAbsolutePath() + File.separator + parameters.fileNameParam);
				if (null != pucFiles && pucFiles.length > 0) {
					pucFiles[0].setFilepath(originalPath.getAbsolutePath());
					this.cometData.insertUpdatePucFile(parameters.sessionID, pucFiles[0].getId(),
							pucFiles[0].getLabel(), pucFiles[0].getDescription(),
							pucFiles[0].getFilename(), pucFiles[0].getFilepath(),
							pucFiles[0].getMasterfilename(), pucFiles[0].getMasterfilepath(),
							pucFiles[0].getFiletype(), pucFiles[0].getForeignsystemkey(),
							pucFiles[0].getDocumentId().getId(), null);
				}

				// An empty file is created when needed, so the backup copy below has a source even
				// on a first upload.
				if (!existingFile.exists()) {
					if (!existingFile.createNewFile()) {
						LOGGER.error("Original  File not exist. The attempt to add new file fails");
						return;
					}
				}
			} else {
				existingFile = new File(originalPath + File.separator + parameters.fileNameParam);
				if (!existingFile.exists()) {
					if (!existingFile.createNewFile()) {
						LOGGER.error("Original  File not exist. The attempt to add new file fails");
						return;
					}
				}
				CASUtils.chmod777(originalPath);
			}
			LOGGER.info("Absolute path fo publication masterPubPath= " + masterPubPath + " fileNameParam:"
					+ parameters.fileNameParam);

			String fileName = parameters.fileNameParam;
			if (parameters.masterFileName.equals("")) {
				parameters.masterFileName = fileName;
			}
			if (fileName != null) {
				File newFile = null;
				if (masterPubPath.startsWith("\\\\")) {
					newFile = new File(originalPath.getAbsolutePath() + "\\" + fileName);
				} else {
					newFile = new File(originalPath.getAbsolutePath() + "/" + fileName);
				}
				// The backup is named "Copy_<milliseconds>_<name>". For example, a time of 123 and
				// "page.indd" give "Copy_123_page.indd".
				Date date = new Date();
				File originalFileCopy = null;

				if (masterPubPath.startsWith("\\\\")) {
					originalFileCopy = new File(originalPath.getAbsolutePath() + "\\Copy_" + date.getTime() + "_"
							+ fileName);
				} else {
					originalFileCopy = new File(originalPath.getAbsolutePath() + "/Copy_" + date.getTime() + "_"
							+ fileName);
				}
				LOGGER.info("newFile :" + newFile.getAbsolutePath() + " newFile: " + newFile.exists());
				LOGGER.info("originalFileCopy: " + originalFileCopy.getAbsolutePath() + " originalFileCopy: "
						+ originalFileCopy.exists());
				// copy here the original file
				CASUtils.copyFile(newFile, originalFileCopy, 65535);
				CASUtils.chmod666(originalFileCopy);

				long size = filePart.writeTo(newFile);
				CASUtils.chmod666(newFile);
				String metadataFolder = newFile.getAbsolutePath() + ".meta";
				boolean deleted = CASUtils.deleteDirectory(new File(metadataFolder), false);
				LOGGER.info("Metadata Folder: " + metadataFolder + ", deleted = " + deleted);
				parameters.out.println("file; name= " + parameters.partName + "; filename= " + fileName + ", filePath="
						+ filePart.getFilePath() + ", content type = " + filePart.getContentType() + ", size = " + size);
				if (parameters.registerInDB.equalsIgnoreCase("true")) {
					LOGGER.info("Start Register MasterdocumentID=" + parameters.documentID);
					publicationsDB.registerInPublicationsDatabase(parameters.sessionID, parameters.documentID,
							parameters.publicationID, "", "1", "", "", parameters.documentID,
							parameters.alterDocumentName, parameters.documentDescription, "", Boolean.FALSE);
				}
				// Each master/document routine ends its report for a file with this "EMPTY" line,
				// after the detail line.
				parameters.out.println("file; name= " + parameters.partName + "; EMPTY");
			}
		} catch (IOException ioe) {
			LOGGER.error("IO Exception: " + ioe.getMessage());
			ioe.printStackTrace();
		} catch (ServerException se) {
			LOGGER.error("ServerException: " + se.getMessage());
			se.printStackTrace();
		}
	}

	/**
	 * Creates a new master document whose stored name is a random UUID, independent of the
	 * client's file name. The upload is written as "<uuid>_tmp" in the master_documents folder,
	 * renamed to "<uuid>", and, if registerInDB is "true", registered, described and given the
	 * first workflow status of type "masterdocument".
	 */
	private void createMasterdocumentUpload(FilePart filePart, FileUploadParameters parameters) {

		String parentDirPath = this.settings.getDocumentRootPath();
		LOGGER.error("DocumentRootPath " + parentDirPath);
		try {
			if (!(parentDirPath.startsWith("\\\\"))) {
				parentDirPath = parentDirPath.replace("\\", "/");
			}
			File masterDir = null;
			SessionInfo sessionInfo = SessionInfo.requireNormalSession(parameters.sessionID,
					this.getClass().getName());
			String masterPubPath;
			if (parentDirPath.startsWith("\\\\")) {
				masterPubPath = parentDirPath + "\\" + sessionInfo.getDataSetLabel() + "\\master_documents";
			} else {
				masterPubPath = parentDirPath + "/" + sessionInfo.getDataSetLabel() + "/master_documents";
			}
			LOGGER.error("MasterDocumentRootPath " + parentDirPath);

			masterDir = new File(masterPubPath);
			// Permissions are opened on every call, whether or not the folder existed.
			if (!masterDir.exists()) {
				masterDir.mkdirs();
				CASUtils.chmod777(masterDir);
			} else {
				CASUtils.chmod777(masterDir);
			}
			LOGGER.info("Absolute path for publication masterPubPath = " + masterPubPath);
			LOGGER.info("Absolute path for publication masterDir = " + masterDir.getAbsolutePath());

			String physicalFileName = UUID.randomUUID().toString();
			String fileName = physicalFileName;
			if (parameters.masterFileName.equals("")) {
				parameters.masterFileName = fileName;
			}
			if (fileName != null) {
				File tmpFile = null;
				if (masterPubPath.startsWith("\\\\")) {
					tmpFile = new File(masterDir.getAbsolutePath() + "\\" + fileName + "_tmp");
				} else {
					tmpFile = new File(masterDir.getAbsolutePath() + "/" + fileName + "_tmp");
				}
				long size = filePart.writeTo(tmpFile);

				if (tmpFile != null) {
					String realFileNameWithPath = "";
					if (masterPubPath.startsWith("\\\\")) {
						realFileNameWithPath = masterDir.getAbsolutePath() + "\\" + fileName;
					} else {
						realFileNameWithPath = masterDir.getAbsolutePath() + "/" + fileName;
					}
					File realFile = new File(realFileNameWithPath);
					// Any file already holding the final name is deleted first, because renameTo
					// does not replace an existing target on every platform.
					if (realFile.exists()) {
						realFile.delete();
					}
					LOGGER.info("Real file name realFileNameWithPath = " + realFileNameWithPath);
					tmpFile.renameTo(realFile);
					try {
						// Waits half a second after the rename before changing permissions. An
						// interrupt is only logged and the method carries on.
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						LOGGER.error("InterruptedException occured: " + ie);
					}
					CASUtils.chmod666(realFile);
				}
				parameters.out.println("file; name= " + parameters.partName + "; filename= " + fileName + ", filePath="
						+ filePart.getFilePath() + ", content type = " + filePart.getContentType() + ", size = " + size);
				String masterFilePath = "";
				if ((masterDir != null)) {
					if (masterPubPath.startsWith("\\\\")) {
						masterFilePath = masterDir.getAbsolutePath() + "\\" + physicalFileName;
					} else {
						// On non-UNC paths, each pair of backslash characters in the absolute
						// folder path is replaced by a slash before the UUID name is appended.
						masterFilePath = masterDir.getAbsolutePath().replace("\\\\", "/") + "/" + physicalFileName;
					}
				}
				if ((parameters.registerInDB.equalsIgnoreCase("true")) && (parameters.publicationID != null)) {
					String newMasterDocumentId = publicationsDB.registerInPublicationsDatabase(parameters.sessionID,
							masterFilePath, "0", null, "1", "", "", "", parameters.alterDocumentName,
							parameters.documentDescription, physicalFileName, Boolean.FALSE);
					// The description update has its own try block, so a failure there is logged
					// and the workflow status is still set.
					try {
						SessionInfo session = SessionInfo.requireNormalSession(parameters.sessionID, "FileUpload");
						cometData.updatePucDocument(parameters.sessionID, newMasterDocumentId, "description", parameters.documentDescription,
								this.cometPersistence.getEntityManager(parameters.sessionID, session.getDataSetName()));
					} catch (Exception e) {
						LOGGER.error(">>>> Set document description error " + e.getMessage());
						e.printStackTrace();
					}
					// The first status of type "masterdocument" becomes the new document's status.
					// If no such status exists, none is set.
					WfmStatus wfmStatus = this.statusLocal.getFirstStatusByType(parameters.sessionID,
							"masterdocument", null);
					if (wfmStatus != null) {
						this.statusOfObjectLocal.insertUpdateWfmStatusOfObject(parameters.sessionID,
								newMasterDocumentId, wfmStatus.getId(), "puc_document", null, true);
					}
				}
				parameters.out.println("file; name= " + parameters.partName + "; EMPTY");
			}
		} catch (IOException ioe) {
			LOGGER.error("IO Exception: " + ioe.getMessage());
			ioe.printStackTrace();
		} catch (ServerException se) {
			LOGGER.error("ServerException: " + se.getMessage());
			se.printStackTrace();
		}
	}

	private void indesignDocumentUpload(FilePart filePart, FileUploadParameters parameters) {
		File parentDir = null;
		File masterDir = null;
		String parentDirPath = this.settings.getDocumentRootPath();
		try {
			if (!(parentDirPath.startsWith("\\\\"))) {
				parentDirPath = parentDirPath.replace("\\", "/");
			}
			String publicationPath = this.publicationsDB.getPublicationPath(parameters.sessionID,
					parameters.publicationID);
			String masterPubPath;
			if (parameters.isMaster.equals("true")) {
				SessionInfo sessionInfo = SessionInfo.requireNormalSession(parameters.sessionID,
						this.getClass().getName());
				if (parentDirPath.startsWith("\\\\")) {
					masterPubPath = parentDirPath + "\\" + sessionInfo.getDataSetLabel() + "\\master_documents";
				} else {
					masterPubPath = parentDirPath + "/" + sessionInfo.getDataSetLabel() + "/master_documents";
				}
				LOGGER.error("MasterDocumentRootPath " + parentDirPath);
				masterDir = new File(masterPubPath);
				if (!masterDir.exists()) {
					masterDir.mkdirs();
					CASUtils.chmod777(masterDir);
				} else {
					CASUtils.chmod777(masterDir);
				}
			}
			LOGGER.info("Absolute path fo publication = " + parentDirPath + publicationPath);

			// The publication path is appended directly, so it needs a leading separator: root
			// "/srv/docs" and "/pub12" give "/srv/docs/pub12".
			parentDir = new File(parentDirPath + publicationPath);
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			CASUtils.chmod777(parentDir);
			// Falls back to the client's file name without the ".tmp" suffix added in doPost. If
			// both are empty or null, nothing is stored. This name appears only in the response
			// line; the file on disk uses the UUID.
			if (parameters.fileNameParam.equals("")) {
				parameters.fileNameParam = filePart.getFileName();
			}
			String fileName = parameters.fileNameParam;
			if (parameters.masterFileName.equals("")) {
				parameters.masterFileName = fileName;
			}
			if (fileName != null) {
				String physicalFileName = UUID.randomUUID().toString();
				File uploadedFile = null;
				if (parentDirPath.startsWith("\\\\")) {
					uploadedFile = new File(parentDir.getAbsolutePath() + "\\" + physicalFileName);
				} else {
					uploadedFile = new File(parentDir.getAbsolutePath() + "/" + physicalFileName);
				}
				long size = filePart.writeTo(uploadedFile);
				CASUtils.chmod666(uploadedFile);
				// The master copy is taken from the file just written, so both folders hold the
				// same content under the same UUID name.
				if (parameters.isMaster.equals("true")) {
					File masterCopy = null;
					File source = null;
					if (parentDirPath.startsWith("\\\\")) {
						masterCopy = new File(masterDir + "\\" + physicalFileName);
						source = new File(parentDir + "\\" + physicalFileName);
					} else {
						masterCopy = new File(masterDir + "/" + physicalFileName);
						source = new File(parentDir + "/" + physicalFileName);
					}

					// copy here the original file
					CASUtils.copyFile(source, masterCopy, 65535);
					CASUtils.chmod666(masterCopy);
				}

				parameters.out.println("file; name= " + parameters.partName + "; filename= " + fileName + ", filePath="
						+ filePart.getFilePath() + ", content type = " + filePart.getContentType() + ", size = " + size);
				String filePath = null;
				if (parentDirPath.startsWith("\\\\")) {
					filePath = parentDir.getPath() + "\\" + physicalFileName;
				} else {
					filePath = parentDir.getPath().replace("\\\\", "/") + "/" + physicalFileName;
				}
				String masterFilePath = "";
				String masterPath = "";
				if ((masterDir != null)) {

					if (parentDirPath.startsWith("\\\\")) {
						masterFilePath = masterDir.getAbsolutePath() + "\\" + physicalFileName;
						// The trailing separator lets the document record name its master folder
						// and file separately.
						masterPath = masterDir.getPath() + "\\";
					} else {
						masterFilePath = masterDir.getAbsolutePath().replace("\\\\", "/") + "/"
								+ physicalFileName;
						masterPath = masterDir.getPath().replace("\\\\", "/") + "/";
					}
				}
				if (parameters.isMaster.equals("true")) {
					if ((parameters.registerInDB.equalsIgnoreCase("true")) && (parameters.publicationID != null)) {
						// The master record is registered with publication "0" and the master
						// folder path. The document record below points back to it through
						// masterPath and the UUID name.
						publicationsDB.registerInPublicationsDatabase(parameters.sessionID, masterFilePath, "0", null,
								"1", "", "", "", parameters.alterDocumentName, parameters.documentDescription,
								physicalFileName, Boolean.FALSE);
						// This routine is only reached when createOnlyMasterDocument is not
						// "true", so the else branch runs only for values other than "true" and
						// "false".
						if (parameters.createOnlyMasterDocument.equals("false")) {
							parameters.newDocumentId = publicationsDB.registerInPublicationsDatabase(
									parameters.sessionID, filePath, parameters.publicationID, null, "0", masterPath,
									physicalFileName, "", parameters.alterDocumentName,
									parameters.documentDescription, physicalFileName, Boolean.FALSE);
							if (document.getDocumentMetadata(parameters.sessionID, parameters.newDocumentId, true,
									false) == null) {
								// no metadata stored yet...
								if (parentDirPath.startsWith("\\\\")) {
									// In the master case the metadata file is named after the new
									// id plus the renderer file type. With folder
									// "/srv/docs/pub12", id "4711" and type ".pdf", this gives
									// "/srv/docs/pub12/4711.pdf.meta".
									filePath = parentDir.getPath() + "\\" + parameters.newDocumentId
											+ settings.getRendererFileType();
								} else {
									filePath = parentDir.getPath().replace("\\\\", "/") + "/"
											+ parameters.newDocumentId + settings.getRendererFileType();
								}
								File metaFile = new File(filePath + ".meta");
								DocumentMetadata meta = DocumentMetadata.getDocumentMetadata(metaFile.getAbsolutePath(),
										parameters.newDocumentId, true);
								meta.save();
								CASUtils.chmod666(metaFile);
							}
						} else {
							LOGGER.info("Create only master dokuments");
						}
					}
				} else {
					if ((parameters.registerInDB.equalsIgnoreCase("true")) && (parameters.publicationID != null)) {
						parameters.newDocumentId = publicationsDB.registerInPublicationsDatabase(parameters.sessionID,
								filePath, parameters.publicationID, null, "0", "", "", "", parameters.alterDocumentName,
								parameters.documentDescription, physicalFileName, Boolean.FALSE);
						if (document.getDocumentMetadata(parameters.sessionID, parameters.newDocumentId, true,
								false) == null) {
							// no metadata stored yet...
							if (parentDirPath.startsWith("\\\\")) {
								// In the non-master case the renderer file type is not added, so
								// id "4711" gives "<folder>/4711.meta".
								filePath = parentDir.getPath() + "\\" + parameters.newDocumentId;
							} else {
								filePath = parentDir.getPath().replace("\\\\", "/") + "/" + parameters.newDocumentId;
							}
							File metaFile = new File(filePath + ".meta");
							DocumentMetadata meta = DocumentMetadata.getDocumentMetadata(metaFile.getAbsolutePath(),
									parameters.newDocumentId, true);
							meta.save();
							CASUtils.chmod666(metaFile);
						}
					}
				}
				parameters.out.println("file; name= " + parameters.partName + "; EMPTY");
			}
		} catch (IOException ioe) {
			LOGGER.error("IO Exception: " + ioe.getMessage());
			ioe.printStackTrace();
		} catch (ServerException se) {
			LOGGER.error("ServerException: " + se.getMessage());
			se.printStackTrace();
		}
		// Unless addWorkflow is "false", the workflow process processId is attached to the new
		// document. Otherwise the first status of type "document" is set. Errors in either branch
		// are only logged.
		if (!parameters.addWorkflow.equals("false")) {
			try {

				SessionInfo.requireNormalSession(parameters.sessionID, "PublicationServiceImpl");
				this.newWorkflowLocal.addWfmProcessToDocument(parameters.sessionID, parameters.processId,
						parameters.newDocumentId, false);
			} catch (Exception e) {
				LOGGER.error("Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}

		else {
			try {
				WfmStatus wfmStatus = this.statusLocal.getFirstStatusByType(parameters.sessionID, "document", null);
				if (wfmStatus != null) {
					this.statusOfObjectLocal.insertUpdateWfmStatusOfObject(parameters.sessionID,
							parameters.newDocumentId, wfmStatus.getId(), "puc_document", null, true);
				}
			} catch (Exception e) {
				LOGGER.error("Exception: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the part to fileOut, reports it, then renames it without its last four characters, so
	 * fileOut must end in ".tmp". An existing file with the final name is deleted first so the
	 * rename can take its place.
	 */
	private void renameFile(FilePart filePart, String fileName, FileUploadParameters parameters)
			throws IOException {
		long size = filePart.writeTo(parameters.fileOut);
		parameters.out.println("file; name= " + parameters.partName + "; filename= " + fileName + ", filePath="
				+ filePart.getFilePath() + ", content type = " + filePart.getContentType() + ", size = " + size);
		if (parameters.fileOut != null) {
			// strip the ".tmp" suffix to get the final file name
			String realFileNameWithPath = parameters.fileOut.getPath().substring(0,
					parameters.fileOut.getPath().length() - 4);
			File realFile = new File(realFileNameWithPath);
			if (realFile.exists()) {
				realFile.delete();
			}
			parameters.fileOut.renameTo(realFile);
		}
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." and symbolic links. The base gets a
	 * trailing separator before the prefix test, so "/data/up2/x" does not count as inside
	 * "/data/up". "/data/up/in/../../etc/x" resolves to "/data/etc/x" and is rejected, while the
	 * base itself is accepted.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String base = baseDir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	@Override
	public void init() throws ServletException {
		super.init();
		LOGGER.info("FileUpload Servlett Initialized succesfully.");
	}
}
