/*
 * Declares the comparison queries that ComparisonBean implements. For a node of an import they
 * give its child containers, infoobjects or attributes, each marked new, changed or equal against
 * a target dataset. The keyname methods instead give the sorted keynames of the children on both
 * sides. Every method takes the session, the import id and the target dataset name, plus a
 * persistenceUnitName that the bean does not use.
 */
package com.velmedex.cas.server.importmodule;

import com.velmedex.server.entities.stagingarea.result.CometAttributeComparisonResult;
import com.velmedex.server.entities.stagingarea.result.CometContainerComparisonResult;
import com.velmedex.server.entities.stagingarea.result.CometInfoobjectComparisonResult;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Local;

/**
 * Local business interface that compares imported infoobjects, containers and attributes with a target datasource.
 */
@Local
public interface ComparisonLocal {

	/**
	 * Finds the import's first container with that keyname, then lists the infoobject keynames
	 * below it. If no container has that keyname, the id becomes "", which the bean treats as the
	 * top level without a parent.
	 */
	String[] getInfoobjectKeynamesOfContainerKeyname(String sessionID, String containerKeyname, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	CometInfoobjectComparisonResult[] getInfoobjectsOfInfoobject(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	/**
	 * With id "" the container is found by containerKeyname; a non-empty infoobjectKeyname keeps
	 * only rows of that keyname.
	 */
	CometInfoobjectComparisonResult[] getInfoobjectsOfContainer(String sessionID, String id, String infoobjectKeyname, String containerKeyname, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	/**
	 * id "" or "0" compares the top-level containers, those without a parent.
	 */
	CometContainerComparisonResult[] getContainersOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	CometAttributeComparisonResult[] getAttributesOfInfoobject(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	CometAttributeComparisonResult[] getAttributesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	CometAttributeComparisonResult[] getAttributesOfAttribute(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	String[] getContainerKeynamesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	String[] getInfoobjectKeynamesOfInfoobject(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	String[] getInfoobjectKeynamesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	String[] getAttributesKeynamesOfAttribute(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	/**
	 * With infoobjectID "" the infoobject is the import's first one named infoobjectKeyname, in a
	 * container named containerKeyname unless that is "".
	 */
	String[] getAttributeKeynamesOfInfoobject(String sessionID, String infoobjectID, String infoobjectKeyname, String containerKeyname, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;

	String[] getAttributeKeynamesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException;
}
