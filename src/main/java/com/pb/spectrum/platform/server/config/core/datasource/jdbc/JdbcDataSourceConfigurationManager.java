/*
 * Declares the configuration operations for JDBC data sources on top of the provider interface it
 * extends. These cover creating, updating and deleting connections and drivers, testing a
 * connection, and reading entity metadata, items and the quote identifier over a connection. They
 * also cover finding a driver by name and deploying or undeploying auto-deployed drivers.
 * Connections and drivers are created and updated from full objects but deleted by name. Every
 * method except unDeployAutoDeployedDriver reports failure as DataSourceConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc;

import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDataSourceConfigurationProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;

import java.util.Set;

public interface JdbcDataSourceConfigurationManager extends JdbcDataSourceConfigurationProvider
	{
	/**
	 * A constant available to every implementer and caller of this interface, holding the ACL type
	 * string for JDBC connections.
	 */
	public static final String JDBC_CONNECTION_ACL_TYPE = "Resource Connection.Data Source";

	public void createConnection(DataSourceConnection connection) throws DataSourceConfigurationException;

	public void deleteConnection(String connectionName) throws DataSourceConfigurationException;

    public void updateConnection(DataSourceConnection connection) throws DataSourceConfigurationException;

	public void createDriver(DataSourceDriver driver) throws DataSourceConfigurationException;

	public void deleteDriver(String driverName) throws DataSourceConfigurationException;

	public void updateDriver(DataSourceDriver driver) throws DataSourceConfigurationException;

	public void testConnection(DataSourceConnection connection) throws DataSourceConfigurationException;

	public DataSourceEntity getEntityMetadata(DataSourceConnection connection, String itemName) throws DataSourceConfigurationException;

	/**
	 * Takes a catalog, a schema pattern and an integer item type, and returns a Set, so this
	 * signature promises no order among the items.
	 */
	public Set<DataSourceItem> findDataSourceItems(DataSourceConnection connection, String catalog, String schemaPattern, int itemType) throws DataSourceConfigurationException;

	public String getQuoteIdentifier(DataSourceConnection connection) throws DataSourceConfigurationException;

	public DataSourceDriver getDriverByName(String name) throws DataSourceConfigurationException;

	/**
	 * isNewDriver marks a driver deployed for the first time, which is also handed to the runtime
	 * nodes.
	 */
	public void deployAutoDeployedDriver(DataSourceDriver driver, boolean isNewDriver) throws DataSourceConfigurationException;

	/**
	 * This takes the name the driver was deployed under, and it declares no checked exception.
	 */
	public void unDeployAutoDeployedDriver(String driverName);
	}
