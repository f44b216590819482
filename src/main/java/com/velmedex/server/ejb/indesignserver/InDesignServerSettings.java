package com.velmedex.server.ejb.indesignserver;

import java.util.List;

import javax.ejb.Local;

/**
 * Server settings: folders, renderer file type, previews, InDesign Server instances, mail and datasets.
 */
@Local
public interface InDesignServerSettings {

	String getDocumentRootPath();

	String getUploadDirectory();

	String getTmpPath();

	String getRendererFileType();

	double getPreviewRes();

	double getPreviewLowRes();

	double getPreviewHiRes();

	String getPreviewOptionsString();

	boolean getMethodLogging();

	/**
	 * @return true when a downloaded document is named by its label
	 */
	boolean isUseLabel2();

	int getInDesignServerInstanceCount();

	/**
	 * @return the endpoints of the configured InDesign Server instances
	 */
	List<String> getInDesignServerEndpoints();

	/**
	 * @return the value of section.key, or the default when it is not set
	 */
	String getPropertyValue(String section, String key, String defaultValue);
}
