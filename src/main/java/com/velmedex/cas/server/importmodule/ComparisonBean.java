package com.velmedex.cas.server.importmodule;

import com.velmedex.server.entities.stagingarea.result.CometAttributeComparisonResult;
import com.velmedex.server.entities.stagingarea.result.CometContainerComparisonResult;
import com.velmedex.server.entities.stagingarea.result.CometInfoobjectComparisonResult;
import com.velmedex.server.exception.ServerException;

import javax.ejb.Stateless;

/**
 * Comparison bean (implements ComparisonLocal).
 */
@Stateless
public class ComparisonBean implements ComparisonLocal {

	@Override
	public String[] getInfoobjectKeynamesOfContainerKeyname(String sessionID, String containerKeyname, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getInfoobjectKeynamesOfContainerKeyname is not implemented yet");
	}

	@Override
	public CometInfoobjectComparisonResult[] getInfoobjectsOfInfoobject(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getInfoobjectsOfInfoobject is not implemented yet");
	}

	@Override
	public CometInfoobjectComparisonResult[] getInfoobjectsOfContainer(String sessionID, String id, String infoobjectKeyname, String containerKeyname, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getInfoobjectsOfContainer is not implemented yet");
	}

	@Override
	public CometContainerComparisonResult[] getContainersOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getContainersOfContainer is not implemented yet");
	}

	@Override
	public CometAttributeComparisonResult[] getAttributesOfInfoobject(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getAttributesOfInfoobject is not implemented yet");
	}

	@Override
	public CometAttributeComparisonResult[] getAttributesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getAttributesOfContainer is not implemented yet");
	}

	@Override
	public CometAttributeComparisonResult[] getAttributesOfAttribute(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getAttributesOfAttribute is not implemented yet");
	}

	@Override
	public String[] getContainerKeynamesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getContainerKeynamesOfContainer is not implemented yet");
	}

	@Override
	public String[] getInfoobjectKeynamesOfInfoobject(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getInfoobjectKeynamesOfInfoobject is not implemented yet");
	}

	@Override
	public String[] getInfoobjectKeynamesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getInfoobjectKeynamesOfContainer is not implemented yet");
	}

	@Override
	public String[] getAttributesKeynamesOfAttribute(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getAttributesKeynamesOfAttribute is not implemented yet");
	}

	@Override
	public String[] getAttributeKeynamesOfInfoobject(String sessionID, String infoobjectID, String infoobjectKeyname, String containerKeyname, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getAttributeKeynamesOfInfoobject is not implemented yet");
	}

	@Override
	public String[] getAttributeKeynamesOfContainer(String sessionID, String id, String importId, String dataSourceName, String persistenceUnitName) throws ServerException {
		throw new ServerException(-1, this, "ComparisonLocal.getAttributeKeynamesOfContainer is not implemented yet");
	}
}
