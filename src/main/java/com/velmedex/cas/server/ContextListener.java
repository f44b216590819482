/*
 * Runs once at web application startup to log a series of banners about the server version, the
 * InDesign Server settings and whether the instances are ready, and then mails a notice that the
 * server is ready. The version comes from a system property if one is set, and otherwise from the
 * web application's manifest. Problems are gathered into one error string, which decides whether
 * the final banner reports success or errors. The static initDone flag, guarded by initSync, makes
 * later startup calls in the same class loading do nothing.
 */
package com.velmedex.cas.server;

import com.velmedex.server.ejb.LocalBeans;
import com.velmedex.server.ejb.amf.AMFLogger;
import com.velmedex.server.ejb.indesignserver.InDesignServerInstance;
import com.velmedex.server.ejb.indesignserver.InDesignServerSettings;
import com.velmedex.server.ejb.indesignserver.proxy.InDesignServerInstanceObserver;
import com.velmedex.server.ejb.indesignserver.proxy.InDesignServerInstanceStarter;
import com.velmedex.server.ejb.indesignserver.proxy.InDesignServerPoolLocal;
import com.velmedex.server.ejb.mail.MailLocal;
import com.velmedex.server.ejb.persistence.PersistenceConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.ejb.EJB;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextListener implements ServletContextListener {
	
	/**
	 * Logger instance.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ContextListener.class);

	/**
	 * ServletContext object.
	 */
	private ServletContext context = null;
	
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		LOGGER.info("[CTX-2] CometServer Servlets. Has Been Removed");		
		// Only the context reference is cleared. initDone stays true, so a later
		// contextInitialized call in the same class loading returns without doing anything.
		context = null;
	}

	/**
	 * Flag informing if initialization is done.
	 */
	private static Boolean initDone = Boolean.FALSE;

	/**
	 * Object for synchronization common stuff.
	 */
	private static Object initSync = new Object();
	
	/**
	 * EJB for accessing InDesign Server Pool.
	 */
	@EJB
	private InDesignServerPoolLocal serverPool;

	/**
	 * Returns the server version.
	 * @param context Servlet context used to locate the manifest.
	 * @return server version.
	 */
	private final String getVersion(ServletContext context) {

		String ver = "4.0.x-Rxxx";
		// When the PUBSERVER_UPDATE system property is set, it wins over the manifest and is
		// returned as is, without upper-casing.
		ver = System.getProperty("PUBSERVER_UPDATE");
		if (ver!=null) {
			return ver;
		}

		File manifestFile = null;
		FileInputStream fis = null;

		try {

			// The web application root is mapped to a file system directory, and the manifest is
			// read from META-INF/MANIFEST.MF beneath it.
			final String home = context.getRealPath("/");
			manifestFile = new File(home, "META-INF/MANIFEST.MF");

			final Manifest manifest = new Manifest();
			fis = new FileInputStream(manifestFile);
			manifest.read(fis);

			final Attributes attribs = manifest.getMainAttributes();
			ver = attribs.getValue("Implementation-Version");

		} catch (IOException ioe) {
			// A read failure is only logged. ver is still null from the property lookup, so the
			// method falls back to the default version string.
			startupError("Unable to read the manifest file from " + manifestFile.getAbsolutePath(), ioe);
		} finally {
			manifestFile = null;
			if (fis!=null) {
				// A failure to close the stream is ignored, because the version has already been
				// read or the read has already failed.
				try { fis.close(); } catch (IOException e) {}
				fis = null;
			}
		}

		// fall back to the default version if no version could be determined
		return ver != null ? ver.toUpperCase() : "4.0.x-Rxxx";
	}

	/**
	 * Called on startup.
	 * @param event Servlet context event.
	 */
	public void contextInitialized(ServletContextEvent event) {
		showStartupMessages(event);
	}

	/**
	 * Prints startup messages and initialize the AMF Logger.
	 * @param event Servlet context event.
	 */
	private void showStartupMessages(ServletContextEvent event) {

		// The lock and the static flag work together. A second caller waits until the first has
		// finished, then finds initDone set and returns at once.
		synchronized(initSync) {

			if (initDone) {
				return;
			}

			final long time = System.currentTimeMillis();
			context = event.getServletContext();
			// Messages are appended here. Any non-empty value at the end switches the closing
			// banner to the error form.
			String error = "";
			Context ctx = null;

			try {
				// The release is set before the first banner so that this banner can name the
				// version.
				Constants.RELEASE = getVersion(context);
				startupMessage("CometServer V" + Constants.RELEASE + " Servlets. Trying to initialize ...");

				context.getRealPath("/");
				// Later, the ready mail is attempted only if this construction succeeded, even
				// when later steps failed.
				ctx = new InitialContext();

				InDesignServerSettings settings = LocalBeans.getInDesignServerSettings();
				if (settings == null) {
					startupError("Unable to lookup EJB InDesignServerSettingsBean.");
					error += "CTX Lookup: Unable to lookup EJB InDesignServerSettingsBean.";

				} else {
					startupMessage(
							"Settings EJB is ready to use.\n" +
							"* Document Root Path: " + settings.getDocumentRootPath() + "\n" +
							"* JPA Refresh Hint: " + PersistenceConstants.JPA_REFRESH);

					startupMessage("AMF Logger: " + settings.getMethodLogging());
					// This static flag switches AMF method logging on or off for the whole server,
					// according to the settings.
					AMFLogger.enabled = settings.getMethodLogging();

					if (settings.getInDesignServerInstanceCount() == 0) {
						startupWarning("No InDesignServer instances configured. Is this system setup like intended?");
					} else {
						startupMessage("'" + settings.getInDesignServerInstanceCount() + "' InDesignServer instances configured.");
						// waiting a little bit so watchmen for InDesign instances will perform their startup stuff
						int i = 0;
						try {
							if (serverPool != null) {

								List<InDesignServerInstance> instances = serverPool.getAllInstances();
								final int instanceCount = instances.size();
								startupMessage("Trying to initialize " + instanceCount + " InDesignServer instances...");

								boolean terminated = false;
								// The loop polls once a second until both the observer and the
								// starter report that they are initialized. It stops after
								// instanceCount * 12 sleeps, so with 3 instances it waits at most
								// 36. With 0 instances, the first check fails, the loop sleeps
								// once, i becomes 1, which is at least 0, and the loop exits.
								while (true) {
									// now we are collecting the results of the InDesignServerInstanceObservers and InDesignServerInstanceStarters
									// and we assume that this is run last of all parallel observers and starters so checking here if those are done.
									terminated = InDesignServerInstanceObserver.isInitialized() && InDesignServerInstanceStarter.isInitialized();
									if (terminated) {
										break;
									}
									Thread.sleep(1000);
									i++;
									if (i >= instanceCount * 12) { // if not done within number of instances * 12 seconds
										break;
									}
								}
								if (!terminated) {
									// This is reached only after the wait ran out. An empty pool
									// gives a warning instead of a timeout error.
									if (instanceCount == 0) {
										startupWarning("We have not any InDesign Server Instance to initialize.");
										error += "No InDesignServer Instance to initialize.";
									} else {
										startupError("Initialization timeout! Startup and Observer jobs failed to start.");
										error += "Timeout when initializing InDesignServer proxy.";
									}
								}
							} else {
								startupError("No InDesignServerPool available.");
								error += "CTX Lookup: Unable to lookup EJB InDesignServerPool.";
							}
						} catch (Exception e1) {
							// Any failure while handling the pool, including an interrupted sleep,
							// is logged and recorded. Startup then continues to the mail step.
							startupError("Exception while initializing InDesignServer instances.", e1);
							error += "Exception: " + e1.getMessage() + "\n";
						}
					}
				}

			} catch (NamingException e) {
				startupError("NamingException during initialization.", e);
				error += "NamingException: " + e.getMessage() + ", " + e.getExplanation() + "\n";
			} catch (Exception e) {
				startupError("Exception during initialization.", e);
				error += "Exception: " + e.getMessage() + "\n";
			}

			// send mail to admin
			MailLocal mail = null;
			if (ctx != null) {
				// if initialization was possible, print out
				mail = LocalBeans.getMail();
				if (mail != null) {
					// The mail reports the elapsed milliseconds, measured from the time taken just
					// after the lock was acquired.
					mail.mailIt(
							mail.getMailFrom(),
							mail.getMailToServerStart(),
							"[INFO]" + mail.getMailDefaultSubject() + " Server is ready for requests.",
							"Hello!\n\n" + "The CometServer is ready for requests(" + (System.currentTimeMillis()-time) + "ms).\n\n" + mail.getMailDefaultContactInfo()
							+ "\n" + mail.getMailDefaultFooter());
				} else {
					startupError("Unable to lookup EJB MailRemote, cannot send mails.");
					error += "CTX Lookup: Unable to lookup EJB MailRemote.";
				}
			}

			// Errors and warnings share one summary line. A warning alone, such as an empty pool,
			// still produces the error-form banner.
			if (error.length() > 0) {
				startupError("DONE. Servlet startup finished with errors(warnings): " + error);
			} else {
				startupMessage("DONE. Servlet startup finished without errors.");
			}

			// The flag is set even when errors occurred, so a failed startup is not run again on a
			// later call.
			initDone = Boolean.TRUE;
		}
	}

	private void startupMessage(String message) {
		// Every message is framed in a block of asterisks so that it stands out in the server log.
		LOGGER.info("\n" +
					"************************* priint:cometserver startup ***************************\n" +
					"*\n" +
					"* " + message + "\n" +
					"*\n" +
					"********************************************************************************");
	}

	private void startupWarning(String message) {
		LOGGER.warn("\n" +
					"* !WARNING! * !WARNING! * priint:cometserver startup * !WARNING! * !WARNING! **\n" +
					"*\n" +
					"* " + message + "\n" +
					"*\n" +
					"* !WARNING! * !WARNING! * !WARNING! ****** !WARNING! * !WARNING! * !WARNING! **");
	}

	private void startupError(String message) {
		startupError(message, null);
	}

	private void startupError(String message, Exception e) {
		// A reason line and a stack-trace notice are added only when an exception is given.
		LOGGER.error("\n" +
					"*** !ERROR! ** !ERROR! ** priint:cometserver startup *** !ERROR! ** !ERROR! ****\n" +
					"*\n" +
					"* " + message +
					(e != null ? "\n* Reason: " + e.getLocalizedMessage(): "") +
					(e != null ? "\n*\n* (stracktrace follows)" : "") +
					"\n*\n" +
					"*** !ERROR! ** !ERROR! ** !ERROR! *********** !ERROR! ** !ERROR! ** !ERROR! ****");
		if (e != null) {
			// The stack trace goes to standard error through printStackTrace, not to the SLF4J
			// logger.
			e.printStackTrace();
		}
	}

}
