/*
 * Holds the settings in one Properties object that is filled once after construction. Every getter
 * reads that object afresh and falls back to a built-in default when a key is missing. Folder
 * getters resolve and create their folder on each call, and number getters parse on each call. The
 * endpoint list is rebuilt from a comma-separated value each time, and the instance count is taken
 * from that list.
 */
package com.velmedex.server.ejb.indesignserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the settings file: cometserver.properties from the class path, or the file that the system
 * property cometserver.settings names. Relative paths resolve below the work folder.
 */
@Singleton
public class InDesignServerSettingsBean implements InDesignServerSettings {

	private static final Logger LOGGER = LoggerFactory.getLogger(InDesignServerSettingsBean.class);

	private final Properties properties = new Properties();

	private File workFolder;

	@PostConstruct
	public void load() {
		String file = System.getProperty("cometserver.settings");
		try (InputStream in = file != null ? new FileInputStream(file) : getClass().getResourceAsStream("/cometserver.properties")) {
			properties.load(in);
		} catch (IOException e) {
			LOGGER.error("Unable to read the settings " + file, e);
		}
		// Defaults to CometServer below the JVM temp directory. It is set here, before any path()
		// call, because path() resolves relative folders against it.
		workFolder = new File(properties.getProperty("workFolder", System.getProperty("java.io.tmpdir") + "/CometServer"));
		LOGGER.info("Settings " + (file != null ? file : "cometserver.properties") + ", work folder " + workFolder.getAbsolutePath());
	}

	private String path(String key, String defaultValue) {
		File f = new File(properties.getProperty(key, defaultValue));
		if (!f.isAbsolute()) {
			f = new File(workFolder, f.getPath());
		}
		// Creates the folder and its parents on every call. The boolean result of mkdirs is
		// ignored, so the path is returned even when creation fails.
		f.mkdirs();
		return f.getAbsolutePath();
	}

	private double number(String key, double defaultValue) {
		// A non-numeric value throws NumberFormatException to the caller. For example,
		// preview.res=96 gives 96.0, and a missing key gives the default.
		return Double.parseDouble(properties.getProperty(key, String.valueOf(defaultValue)));
	}

	@Override
	public String getDocumentRootPath() {
		return path("documentRoot", "documents");
	}

	@Override
	public String getUploadDirectory() {
		return path("uploadDirectory", "upload");
	}

	@Override
	public String getTmpPath() {
		return path("tmpPath", "tmp");
	}

	@Override
	public String getRendererFileType() {
		return properties.getProperty("rendererFileType", ".indd");
	}

	@Override
	public double getPreviewRes() {
		return number("preview.res", 72.0);
	}

	@Override
	public double getPreviewLowRes() {
		return number("preview.lowRes", 30.0);
	}

	@Override
	public double getPreviewHiRes() {
		return number("preview.hiRes", 300.0);
	}

	@Override
	public String getPreviewOptionsString() {
		return properties.getProperty("preview.options", "");
	}

	@Override
	public boolean getMethodLogging() {
		return Boolean.parseBoolean(properties.getProperty("methodLogging", "false"));
	}

	@Override
	public boolean isUseLabel2() {
		return Boolean.parseBoolean(properties.getProperty("useLabel2", "false"));
	}

	@Override
	public int getInDesignServerInstanceCount() {
		return getInDesignServerEndpoints().size();
	}

	@Override
	public List<String> getInDesignServerEndpoints() {
		List<String> endpoints = new ArrayList<>();
		// For example, " a, ,b " splits into three parts, the blank one is dropped, and the result
		// is [a, b]. An unset key gives an empty list.
		for (String endpoint : properties.getProperty("indesignserver.endpoints", "").split(",")) {
			if (!endpoint.trim().isEmpty()) {
				endpoints.add(endpoint.trim());
			}
		}
		return endpoints;
	}

	@Override
	public String getPropertyValue(String section, String key, String defaultValue) {
		// Sections are flat keys joined by a dot, so section mail and key host read mail.host.
		return properties.getProperty(section + "." + key, defaultValue);
	}
}
