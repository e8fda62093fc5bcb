/*
 * Manages JDBC drivers and the data source connections that use them, and keeps three views of
 * each driver in step: the persisted record, the in-memory map of deployed drivers, and the map of
 * driver jars that runtime nodes download. Connections are stored as resource connection
 * definitions under the "Platform.JdbcDataSourceResourceConnectionFactory" type, with the driver
 * name as the type name. Each driver is also registered as a resource connection so that it can be
 * granted. Driver changes follow a fixed order: delete old jars from runtime nodes, drop the
 * download registration, change the stored state, then register again and push the new jars.
 * Permission checks and audit entries are declared by annotations on the public methods.
 * Connection tests and metadata lookups turn the connection into its runtime form and pass it to
 * the runtime provider.
 */
package com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;
import com.pb.spectrum.platform.server.common.api.cluster.Status;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.jdbcdriverutil.JdbcDriverException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDescriptor;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DriverNotFoundException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDriverDownload;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.cluster.impl.ClusterConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.JdbcDataSourceConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.jdbc.JdbcDataSourcePersistenceManager;
import com.pb.spectrum.platform.server.config.persistence.api.jdbc.PersistenceException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceEntity;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceConnection;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcDataSourceRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcRuntimeDownloadProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * @see JdbcDataSourceConfigurationManager
 */
@ManagedResource(objectName="com.pb.spectrum.platform.config:manager=JdbcDataSourceConfigurationManager", description="JDBC Data Source Configuration Manager")
@PersistentManager
public class JdbcDataSourceConfigurationManagerImpl implements JdbcDataSourceConfigurationManager {

    /**
     * The logger is named after the interface, so its output sits under the interface's logger
     * category.
     */
    private static final Logger logger = LoggerFactory.getLogger(JdbcDataSourceConfigurationManager.class);
    /**
     * Object type recorded in audit entries for connection create, update and delete.
     */
    private static final String OBJECT_TYPE = "JDBCConfiguration";
    /**
     * Object type recorded in audit entries for driver create, update and delete.
     */
    private static final String OBJECT_TYPE_DRIVER = "JDBCDriver";

    private static final String DRIVER_ENDPOINT = "/config/driver/";
    /**
     * Resolves to "/managers/download/config/driver/"; getDownloadInfo adds the configuration
     * node's base URL in front and a Base64 form of the jar URL after it.
     */
    private static final String DRIVER_DOWNLOAD_PATH = "/managers/download"+DRIVER_ENDPOINT;

    private JdbcDataSourceRuntimeProvider dataSourceRuntimeProvider;
    private JdbcDataSourcePersistenceManager jdbcDataSourcePersistenceManager;
    private AclConfigurationManager aclConfigurationManager;

    private ResourceConnectionConfigurationManager resourceConnectionConfigurationManager;

    private JdbcRuntimeDownloadProvider jdbcRuntimeDownloadProvider;

    private ClusterInfo clusterInfo;

    /**
     * Keyed by the driver URL string as stored on the driver; each value holds the local File for
     * that URL. It is changed only inside the synchronized add and remove methods.
     */
    private Map<String, RegisteredJdbcDriverEntry> registeredJdbcDrivers;

    /**
     * Used only by undeployDriver, to tell whether the local configuration node is shutting down.
     */
    private ClusterConfigurationManagerImpl clusterConfigurationManager;

    public void setDataSourceRuntimeProvider(JdbcDataSourceRuntimeProvider dataSourceRuntimeProvider) {
        this.dataSourceRuntimeProvider = dataSourceRuntimeProvider;
    }

    public void setJdbcDataSourcePersistenceManager(JdbcDataSourcePersistenceManager jdbcDataSourcePersistenceManager) {
        this.jdbcDataSourcePersistenceManager = jdbcDataSourcePersistenceManager;
    }

    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        this.aclConfigurationManager = mgr;
    }

    public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationManager resourceConnectionConfigurationManager) {
        this.resourceConnectionConfigurationManager = resourceConnectionConfigurationManager;
    }

    public void setJdbcRuntimeDownloadProvider(JdbcRuntimeDownloadProvider jdbcRuntimeDownloadProvider) {
        this.jdbcRuntimeDownloadProvider = jdbcRuntimeDownloadProvider;
    }

    public void setRegisteredJdbcDrivers(Map<String, RegisteredJdbcDriverEntry> registeredJdbcDrivers) {
        this.registeredJdbcDrivers = registeredJdbcDrivers;
    }

    public void setClusterInfo(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    public void setClusterConfigurationManager(ClusterConfigurationManagerImpl clusterConfigurationManager) {
        this.clusterConfigurationManager = clusterConfigurationManager;
    }

    /**
     * Runs at startup for persisted drivers that were not auto-deployed. Each one gets a resource
     * connection and download entries for its jars. None is put in deployedDrivers or pushed to
     * runtime nodes here; auto-deployed drivers come in through deployAutoDeployedDriver. A driver
     * URL that does not parse as a URL stops startup with MalformedURLException.
     */
    @SystemMethod
    public void start() throws MalformedURLException {
        List<DataSourceDriver> drivers = jdbcDataSourcePersistenceManager.listDrivers();

        for (DataSourceDriver driver : drivers) {
            if (!driver.isAutoDeployed()) {
                registerResourceConnection(driver);
                addRegisteredDriver(driver);
            }
        }
    }

    @Override
    public void deployDriver(DataSourceDriver driver) {

        if (driver != null) {

            // For an auto-deployed driver, a stored record found by its deployed name wins over
            // the incoming values. Name, template, id, parameters and stored procedure class are
            // copied from it, while class name and driver URLs stay as given.
            if (driver.isAutoDeployed()) {
                try {
                    //If name is null/changed reload
                    DataSourceDriver driverPersistent = loadDeployedDriverByName(driver.getAutoDeployedName());
                    // The lookup checks persistence first and then falls back to
                    // deployedDrivers.get(autoDeployedName). That fallback only hits when a
                    // driver's name equals its deployed name.
                    if (driverPersistent != null) {
                        driver.setName(driverPersistent.getName());
                        driver.setConnectionStringTemplate(driverPersistent.getConnectionStringTemplate());
                        driver.setId(driverPersistent.getId());
                        driver.setParameters(driverPersistent.getParameters());
                        driver.setStoredProcedureClassName(driverPersistent.getStoredProcedureClassName());

                    }

                } catch (DataSourceConfigurationException e) {
                    //No action, load from deployed
                }
            }
            // The map is keyed by the driver's name after the reconciliation above. A second
            // deploy under the same name replaces the first one, with only a warning.
            if (deployedDrivers.containsKey(driver.getName())) {
                logger.warn("Driver with name ["+driver.getName()+"] already exists.  Overwriting existing driver.");
            }

            deployedDrivers.put(driver.getName(), driver);
            logger.info("Config:Deployed JDBC driver: " + driver.getName());
            // Registration comes after the put, so the resource connection always describes the
            // driver now held in the map.
            registerResourceConnection(driver);
        } else
            logger.error("Attempt to deploy a null driver");
    }

    /**
     * Publishes the driver as a resource connection named after the driver, carrying property
     * metadata built from it. createDriver, updateDriver, start and deployDriver all call this, so
     * any change to the descriptor reaches every driver path.
     */
    private void registerResourceConnection(DataSourceDriver driver){
        ResourceConnectionDescriptor descriptor = new ResourceConnectionDescriptor();
        descriptor.setConnectionName(driver.getName());
        descriptor.setSecurityType("Resource Connection.Jdbc Driver");
        descriptor.setConnectionFactoryClass("Platform.JdbcDataSourceResourceConnectionFactory");
        descriptor.setProperties(JdbcConverterUtils.buildPropertyMetadata(driver));

        resourceConnectionConfigurationManager.registerResourceConnection(descriptor);
    }

    /**
     * Takes a driver name, which is also the deployedDrivers key. A name that is not in the map
     * still goes on to unregister a resource connection under that name.
     */
    public void undeployDriver(String name) {
        try {
            DataSourceDriver driver = deployedDrivers.get(name);
            String driverName = name;
            if (driver != null) {
                driverName = driver.getName();
                deployedDrivers.remove(name);
            }
            // Finds the configuration node whose host equals this node's cluster address.
            // Unregistering is skipped when that node is Stopping or Stopped, so resource
            // connections stay registered across a shutdown.
            boolean nodeShutting = false;
            for (ClusterNode node : clusterConfigurationManager.listNodes(NodeType.Configuration)) {
                if(node.getHost().equals(clusterInfo.getClusterAddress())) {
                   if(node.getStatus() == Status.Stopping ||node.getStatus() == Status.Stopped) {
                       nodeShutting = true;
                       break;
                   }
                }
            }

            if(!nodeShutting ) {
                resourceConnectionConfigurationManager.unregisterResourceConnection(
                        new ResourceConnectionType("Platform.JdbcDataSourceResourceConnectionFactory", driverName));
            }
            logger.info("Undeployed JDBC driver: " + name);
        } catch (ResourceConnectionException e) {
            logger.error("Error Unregister Resource Connection "+e.getMessage());
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#dataSourceConnection.name, 'Resource Connection.Data Source', 'CREATE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#dataSourceConnection.name", objectType = OBJECT_TYPE, tags = "Configuration")
    public void createConnection(DataSourceConnection dataSourceConnection) throws DataSourceConfigurationException {
        // Validation runs before convert, which dereferences the connection's driver. A connection
        // must therefore carry a driver with a name, or convert fails with NullPointerException.
        if (dataSourceConnection == null) { throw new IllegalArgumentException("dataSourceConnection cannot be null"); }

        validateDataSource(dataSourceConnection.getOptions());

        try {
            ResourceConnectionDefinition definition = convert(dataSourceConnection);
            resourceConnectionConfigurationManager.createConnectionDefinition (definition) ;
        } catch (com.pb.spectrum.platform.server.config.core.connection.impl.DuplicateNameException e) {
            throw new DuplicateNameException("Connection named ["+dataSourceConnection.getName()+"] already exists");

        } catch (ResourceConnectionConfigurationException e) {
            throw new DataSourceConfigurationException(e);
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'DELETE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE, tags = "Configuration")
    public void deleteConnection(String name) throws DataSourceConfigurationException {
        // Only definitions of the JDBC factory type with this name are deleted. Any failure is
        // logged at trace and rethrown wrapped, with the name in the message.
        if (name == null) { throw new IllegalArgumentException("name cannot be null"); }

        try {
            resourceConnectionConfigurationManager.deleteConnectionDefinitionType(name, "Platform.JdbcDataSourceResourceConnectionFactory");

        } catch (Exception e) {
            String message = "Exception while deleting DataSource connection: "+name+": "+e.getMessage();
            logger.trace(message,e);
            throw new DataSourceConfigurationException(message,e);
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#dataSourceConnection.name, 'Resource Connection.Data Source', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#dataSourceConnection.name", objectType = OBJECT_TYPE, tags = "Configuration")
    public void updateConnection(DataSourceConnection dataSourceConnection) throws DataSourceConfigurationException {
        if (dataSourceConnection == null) {
            throw new IllegalArgumentException("dataSourceConnection cannot be null");
        }

        validateDataSource(dataSourceConnection.getOptions());

        ResourceConnectionDefinition definition = convert(dataSourceConnection);
        ResourceConnectionDefinition currentConnection ;
        //Name should not exist with another id
        try {
            // The stored record is looked up by the incoming name and the JDBC type. If a record
            // exists with that name but a different id, the call ends in a DuplicateNameException,
            // so a connection cannot take another connection's name.
            currentConnection =  resourceConnectionConfigurationManager.getResourceConnectionDefinitionByName(
                    definition.getResourceConnectionType(),definition.getName());
            if(currentConnection != null && (! currentConnection.getId().equals(dataSourceConnection.getId()))) {
                throw new DuplicateNameException("Exception while updating DataSource connection: DataSource connection name already exists in database - " + dataSourceConnection.getName());
            }

        } catch (ResourceConnectionConfigurationException e) {
            throw new DataSourceConfigurationException("Exception while updating DataSource connection: "+e.getMessage(), e);
        }

        try {
            // Because the lookup used the incoming name, a name with no stored record ends here.
            // The exception below is caught by the following catch and wrapped again.
            if (currentConnection == null) {
                throw new DataSourceConfigurationException("Unable to load datasource connection [" + dataSourceConnection.getName() + "]");
            }

            // Only name, type and options are copied onto the loaded record, and the record is
            // saved as loaded, so every other field keeps its stored value.
            currentConnection.setName(definition.getName());
            currentConnection.setResourceConnectionType(definition.getResourceConnectionType());
            currentConnection.setOptions(definition.getOptions());

            resourceConnectionConfigurationManager.updateConnectionDefinition(currentConnection);
        } catch (Exception e) {
            throw new DataSourceConfigurationException("Exception while updating DataSource connection: "+e.getMessage(), e);
        }
    }

    @Override
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Data Source', 'READ')")
    public DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException {
        // Returns null when no connection has this name. The READ check uses the requested name.
        return loadConnectionByName(name);
    }

    /**
     * Every JDBC-type definition is converted. One that fails to convert is logged and left out
     * instead of failing the whole list, and the PostFilter then drops entries the caller may not
     * READ.
     */
    @PostFilter("hasPermission(filterObject.name, 'Resource Connection.Data Source', 'READ')")
    public List<DataSourceConnection> listConnections() {
        List<ResourceConnectionDefinition> definitions = resourceConnectionConfigurationManager.listResourceConnectionDefinitionsType("Platform.JdbcDataSourceResourceConnectionFactory");
        List<DataSourceConnection> result = new ArrayList<>();
        definitions.forEach(d-> {
            try {
                result.add(convert(d));
            } catch (DataSourceConfigurationException e) {
                logger.warn("Unable to load connection: "+d.getName(),e);
            }
        });

        return result;
    }

    @PostFilter("filterObject.readOnly or hasPermission(filterObject.name, 'Resource Connection.Jdbc Driver', 'READ')")
    public List<DataSourceDriver> listDataSourceDrivers() {
        // In-memory deployed drivers come first, then persisted ones. The two are concatenated
        // without merging, and the filter keeps read-only drivers without a permission check.
        List<DataSourceDriver> drivers = new ArrayList<>( deployedDrivers.values());
        drivers.addAll( jdbcDataSourcePersistenceManager.listDrivers());
        return drivers;
    }

    @Override
    public void testConnection(DataSourceConnection dataSourceConnection)
            throws DataSourceConfigurationException {
        try {
            // The same pattern holds in the next three methods: convert to the runtime connection,
            // delegate to the runtime provider, and wrap DataSourceRuntimeException in
            // DataSourceConfigurationException.
            JdbcDataSourceConnection connection = JdbcConverterUtils.convertToRuntime(dataSourceConnection);
            dataSourceRuntimeProvider.testConnection(connection);
        } catch (DataSourceRuntimeException e) {
            throw new DataSourceConfigurationException(e);
        }
    }

    @Override
    public DataSourceEntity getEntityMetadata(DataSourceConnection dataSourceConnection, String path)
            throws DataSourceConfigurationException {
        try {
            JdbcDataSourceConnection connection = JdbcConverterUtils.convertToRuntime(dataSourceConnection);
            return dataSourceRuntimeProvider.getEntityMetadata(connection, path);
        } catch (DataSourceRuntimeException e) {
            throw new DataSourceConfigurationException(e);
        }
    }

    @Override
    public Set<DataSourceItem> findDataSourceItems(DataSourceConnection dataSourceConnection, String path,
            String filter, int access) throws DataSourceConfigurationException {
        try {
            JdbcDataSourceConnection connection = JdbcConverterUtils.convertToRuntime(dataSourceConnection);
            return dataSourceRuntimeProvider.findDataSourceItems(connection, path, filter, access);
        } catch (DataSourceRuntimeException e) {
            throw new DataSourceConfigurationException(e);
        }
    }

    @Override
    public String getQuoteIdentifier(DataSourceConnection dataSourceConnection)
            throws DataSourceConfigurationException {
        try {
            JdbcDataSourceConnection connection = JdbcConverterUtils.convertToRuntime(dataSourceConnection);
            return dataSourceRuntimeProvider.getQuoteIdentifier(connection);
        } catch (DataSourceRuntimeException e) {
            throw new DataSourceConfigurationException(e);
        }
    }

    public List<DataSourceDriver> listDeployedDrivers() {
        // Returns a copy of the map's values at this moment; later deploys do not change the list.
        return new ArrayList<>( deployedDrivers.values() );
    }

    @Override
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Jdbc Driver', 'READ')")
    public DataSourceDriver getDriverByName(String name) throws DataSourceConfigurationException {
        // The persisted store is checked first, so a persisted driver hides a deployed one with
        // the same name. Returns null if neither has it.
        if (name == null) { throw new IllegalArgumentException("name cannot be null"); }

        return loadDriverByName(name);
    }

    @Override
    public void deployAutoDeployedDriver(DataSourceDriver dataSourceDriver, boolean isNewDriver) throws DataSourceConfigurationException {
        // deployDriver runs first, so the driver carries any persisted name and id before its
        // download info is built and it is registered.
        deployDriver(dataSourceDriver);
        // Every auto-deployed driver is registered for download, a redeployed one too (as at a
        // restart); only a new driver is pushed to runtime nodes. A download failure is logged,
        // not thrown.
        try {
            addRegisteredDriver(dataSourceDriver);
            if (isNewDriver) {
                jdbcRuntimeDownloadProvider.downloadJdbcDriver(getDownloadInfo(dataSourceDriver));
            }
        } catch (JdbcDriverException | MalformedURLException e) {
            logger.error(String.format("Unable to deploy driver: %s on runtime node", dataSourceDriver.getName()));
        }
    }

    @Override
    public void unDeployAutoDeployedDriver(String driverName) {
        // The driver must be looked up before undeployDriver at the end, which removes it from the
        // map. A name that is not deployed gives null here.
        DataSourceDriver dataSourceDriver = deployedDrivers.get(driverName);
        try {
            jdbcRuntimeDownloadProvider.deleteJdbcDriver(getDownloadInfo(dataSourceDriver));
            removeRegisteredDriver(dataSourceDriver);
        } catch (DataSourceConfigurationException e) {
            logger.error(String.format("Unable to un-deploy driver: %s from runtime node", e.getMessage()));
        }
        undeployDriver(driverName);
    }

    /**
     * Searches only in-memory deployed drivers and matches on the deployed name, not the display
     * name. It returns the first match in map order, or null.
     */
    private DataSourceDriver getDriverByDeployedNameInternal(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        return deployedDrivers.values().stream().filter(d -> name.equals(d.getAutoDeployedName())).findFirst().orElse(null);
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#dataSourceDriver.name, 'Resource Connection.Jdbc Driver', 'CREATE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Create", exceptionConvertsToError = true, objectId = "#dataSourceDriver.name", objectType = OBJECT_TYPE_DRIVER, tags = "Configuration")
    public void createDriver(DataSourceDriver dataSourceDriver) throws DataSourceConfigurationException {
        if (dataSourceDriver == null) { throw new IllegalArgumentException("dataSourceDriver cannot be null"); }
        // The duplicate check below looks in both persistence and deployedDrivers. A new name may
        // clash with neither a stored driver nor an auto-deployed one.
        if (dataSourceDriver.getName() == null) { throw new IllegalArgumentException("dataSourceDriver name cannot be null"); }

        final String message = "Exception while creating DataSource driver: ";

        if (loadDriverByName(dataSourceDriver.getName()) != null) {
            throw new DuplicateNameException(message+"DataSource driver name already exists in database: " +dataSourceDriver.getName());
        }

        try {
            // Order matters: the record is persisted, then published as a resource connection,
            // then registered for download, then pushed. Any failure after persist is wrapped, and
            // the earlier steps are not undone here.
            jdbcDataSourcePersistenceManager.persist(dataSourceDriver);
            //Add as connection so it can be granted to users
            registerResourceConnection(dataSourceDriver);
            addRegisteredDriver(dataSourceDriver);
            jdbcRuntimeDownloadProvider.downloadJdbcDriver(getDownloadInfo(dataSourceDriver));

        } catch(Exception e)  {
            throw new DataSourceConfigurationException(e);
        }
    }

    /**
     * Builds one download URL per driver URL. Example: a base URL B and a jar URL
     * "file:/opt/drv/driver.jar" give B + "/managers/download/config/driver/" + the Base64 of that
     * URL's bytes, mapped to the file name "driver.jar".
     */
    public JdbcDriverDownload getDownloadInfo(DataSourceDriver dataSourceDriver) throws DataSourceConfigurationException {
        JdbcDriverDownload jdbcDriverDownload = new JdbcDriverDownload();
        jdbcDriverDownload.setDataSourceDriver(dataSourceDriver);
        List<String> urls = new ArrayList<>();
        Map<String, String> driverUrlsToFileMap = new HashMap<>();
        for (DataSourceDriverURL dataSourceDriverURL : dataSourceDriver.getDriverURLs()) {
            // getBytes uses the platform default charset, and the decoding side must use the same
            // bytes to rebuild the URL.
            String url = clusterInfo.getHttpInfo().getBaseUrl(clusterInfo.getConfigurationAddress()).concat(DRIVER_DOWNLOAD_PATH).concat(Base64.getEncoder().encodeToString(dataSourceDriverURL.getURL().getBytes()));
            try {
                // Each jar URL must parse as a URL. The first one that does not stops the method
                // with a wrapped MalformedURLException, and no partial result is returned.
                URL fileUrl = new URL(dataSourceDriverURL.getURL());
                File file = FileUtils.toFile(fileUrl);
                urls.add(url);
                driverUrlsToFileMap.put(url, file.getName());
            } catch (MalformedURLException e) {
                throw new DataSourceConfigurationException(e);
            }
        }
        jdbcDriverDownload.setDriverUrls(urls);
        jdbcDriverDownload.setDriverUrlsToFileMap(driverUrlsToFileMap);
        // Address and port of the configuration node go with the URLs, so runtime nodes know where
        // the download endpoint lives.
        jdbcDriverDownload.setConfigurationAddress(clusterInfo.getConfigurationAddress());
        jdbcDriverDownload.setConfigurationPort(clusterInfo.getConfigurationPort());

        return jdbcDriverDownload;
    }

    /**
     * Adds one entry per driver URL, keyed by the URL string. Adding the same URL again replaces
     * its entry. Like removeRegisteredDriver, it locks on this manager, so a remove and an add for
     * a driver do not interleave.
     */
    private synchronized void addRegisteredDriver(DataSourceDriver dataSourceDriver) throws MalformedURLException {
        for (DataSourceDriverURL dataSourceDriverURL : dataSourceDriver.getDriverURLs()) {
            RegisteredJdbcDriverEntry registeredJdbcDriverEntry = new RegisteredJdbcDriverEntry();
            URL fileUrl = new URL(dataSourceDriverURL.getURL());
            File file = FileUtils.toFile(fileUrl);
            registeredJdbcDriverEntry.setFile(file);

            registeredJdbcDrivers.put(dataSourceDriverURL.getURL(), registeredJdbcDriverEntry);
        }
    }

    /**
     * Removes entries by the driver's current URL strings. The driver must still hold its old URLs
     * when this runs, or the old entries remain.
     */
    private synchronized void removeRegisteredDriver(DataSourceDriver dataSourceDriver) {
        for (DataSourceDriverURL dataSourceDriverURL : dataSourceDriver.getDriverURLs()) {
            registeredJdbcDrivers.remove(dataSourceDriverURL.getURL());
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#name, 'Resource Connection.Jdbc Driver', 'DELETE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Delete", exceptionConvertsToError = true, objectId = "#name", objectType = OBJECT_TYPE_DRIVER, tags = "Configuration")
    public void deleteDriver(String name) throws DataSourceConfigurationException {
        final String message = "Exception while deleting DataSource driver: ";

        // Checks run in this order: driver exists, no connection references it, not read-only, not
        // auto-deployed. The first one that fails decides the exception.
        DataSourceDriver dataSourceDriver = loadDriverByName(name);
        if (dataSourceDriver == null) {
            throw new DriverNotFoundException("A driver with name '"+name+"' cannot be found");
        }

        // Connections are found by type name, which is the driver name. Any connection still using
        // the driver blocks the delete and lists every such connection.
        List<ResourceConnectionDefinition> resourceConnections = resourceConnectionConfigurationManager.listResourceConnectionDefinitionsTypeName(dataSourceDriver.getName());
        if (resourceConnections.size() > 0) {
            List<String> listNames = resourceConnections.stream().map( r -> r.getName()).collect(Collectors.toList() );

            throw createDriverReferenceException (message, listNames);
        }

        if (dataSourceDriver.isReadOnly()) {
            throw new ReadOnlyException(message+" DataSource driver is read-only: " +dataSourceDriver.getName());
        }

        if (dataSourceDriver.isAutoDeployed()) {
            throw new ReadOnlyAutoDeployedException(message + " DataSource driver deployed and read-only: " + dataSourceDriver.getName());
        }

        try {
            // Jars are deleted from runtime nodes first, while the driver still has its URLs. Then
            // come the in-memory undeploy and resource connection removal, the download
            // registration, the stored record, and finally the access entries under the driver
            // name.
            jdbcRuntimeDownloadProvider.deleteJdbcDriver(getDownloadInfo(dataSourceDriver));
            undeployDriver(name);
            removeRegisteredDriver(dataSourceDriver);
            jdbcDataSourcePersistenceManager.remove(dataSourceDriver.getId());
            aclConfigurationManager.deleteAce("Resource Connection.Jdbc Driver", name);

        } catch(Exception e)  {
            throw new DataSourceConfigurationException(e);
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#dataSourceDriver.name, 'Resource Connection.Jdbc Driver', 'WRITE')")
    @Audit(module = "Platform", level = AuditLogger.Level.INFO, event = "Update", exceptionConvertsToError = true, objectId = "#dataSourceDriver.name", objectType = OBJECT_TYPE_DRIVER, tags = "Configuration")
    public void updateDriver(DataSourceDriver dataSourceDriver) throws DataSourceConfigurationException {
        if (dataSourceDriver == null) { throw new IllegalArgumentException("dataSourceDriver cannot be null"); }
        if (dataSourceDriver.getName() == null) { throw new IllegalArgumentException("dataSourceDriver name cannot be null"); }

        final String message = "Exception while updating DataSource driver: ";

        DataSourceDriver currentDataSourceDriver;
        // An auto-deployed driver is found only among in-memory deployed drivers by its deployed
        // name. Any other driver is found by name in persistence, with deployedDrivers as the
        // fallback.
        if (dataSourceDriver.isAutoDeployed()) {
            currentDataSourceDriver = getDriverByDeployedNameInternal(dataSourceDriver.getAutoDeployedName());
        } else {
            currentDataSourceDriver = loadDriverByName(dataSourceDriver.getName());
        }

        if (currentDataSourceDriver == null) {
            throw new DriverNotFoundException("A driver with name '"+dataSourceDriver.getName()+"' name cannot be found");
        }

        // The driver found by name must have the same id as the incoming one. A different id means
        // the name belongs to another driver, so the update is refused.
        if(!(currentDataSourceDriver.getId().equals(dataSourceDriver.getId()))) {
            throw new DataSourceConfigurationException("Driver names cannot be changed");
        }

        if (currentDataSourceDriver.isReadOnly()) {
            throw new ReadOnlyException(message+" DataSource driver is read-only: " +dataSourceDriver.getName());
        }

        try {
            // Old jars and download entries are dropped while currentDataSourceDriver still holds
            // its old URLs. Removing them after setDriverURLs would target the new URLs and leave
            // the old entries behind.
            jdbcRuntimeDownloadProvider.deleteJdbcDriver(getDownloadInfo(currentDataSourceDriver));
            removeRegisteredDriver(currentDataSourceDriver);
            currentDataSourceDriver.setId(dataSourceDriver.getId());
            currentDataSourceDriver.setName(dataSourceDriver.getName());
            currentDataSourceDriver.setJdbcDriverClassName(dataSourceDriver.getJdbcDriverClassName());
            currentDataSourceDriver.setConnectionStringTemplate(dataSourceDriver.getConnectionStringTemplate());
            currentDataSourceDriver.setParameters(dataSourceDriver.getParameters());
            // Only id, name, class name, template, parameters and URLs are copied. Read-only and
            // auto-deployed flags and the stored procedure class keep the current record's values.
            currentDataSourceDriver.setDriverURLs(dataSourceDriver.getDriverURLs());
            // The new state is persisted, then republished, registered and pushed. A failure
            // midway leaves the old jars already deleted.
            jdbcDataSourcePersistenceManager.persist(currentDataSourceDriver);
            registerResourceConnection(currentDataSourceDriver);
            addRegisteredDriver(currentDataSourceDriver);
            jdbcRuntimeDownloadProvider.downloadJdbcDriver(getDownloadInfo(currentDataSourceDriver));
        } catch(Exception e)  {
            throw new DataSourceConfigurationException(e);
        }
    }

    /**
     * Starts at 2000; reachable through the JMX getter and setter below.
     */
    private @PersistentAttribute int maxItems = 2000;
    @ManagedAttribute(description="Set the maximum number of datasource items returned")
    public void setMaxItems(int maxItems) {
        // A value of zero or less resets to 2000, e.g. setMaxItems(0) or setMaxItems(-5) stores
        // 2000, while setMaxItems(500) stores 500.
        this.maxItems = (maxItems > 0) ? maxItems : 2000;
        logger.debug("MaxItems set to " + this.maxItems);
    }

    @ManagedAttribute(description="Get the maximum number of datasource items returned")
    public int getMaxItems() {
        return this.maxItems;
    }

    /**
     * In-memory drivers keyed by name, filled by deployDriver and emptied by undeployDriver. A
     * concurrent map is used because deploy, undeploy and list calls read and write it without a
     * lock.
     */
    private ConcurrentHashMap<String, DataSourceDriver> deployedDrivers = new ConcurrentHashMap<String, DataSourceDriver>();

    /**
     * Returns the converted connection, or null when no JDBC-type definition has this name.
     */
    private DataSourceConnection loadConnectionByName(String name) throws DataSourceConfigurationException {
        if (name == null) { throw new IllegalArgumentException("name cannot be null"); }

        try {
            DataSourceConnection connection = null;
            ResourceConnectionDefinition definition = resourceConnectionConfigurationManager.getResourceConnectionDefinitionsTypeByName("Platform.JdbcDataSourceResourceConnectionFactory", name);
            if (definition != null) {

                connection = convert(definition);
                logger.debug("Found connection [{}]",connection);

            } else {
                if (definition != null) {
                    logger.error("More than 1 datasource connection was returned");
                    throw new DataSourceConfigurationException("More than 1 datasource connection was returned");
                }
                logger.debug("No datasource connection returned");
            }
            return connection;
        } catch (DataSourceConfigurationException e){
            throw e;
        } catch (Exception e) {
            throw new DataSourceConfigurationException("Exception while loading DataSource connection by name: "+name+": "+e.getMessage(), e);
        }
    }

    /**
     * Persistence wins over the in-memory map. A PersistenceException is rethrown with its message
     * only, without the cause.
     */
    private DataSourceDriver loadDriverByName(String name) throws DataSourceConfigurationException {
        if (name == null) { throw new IllegalArgumentException("name cannot be null"); }

        try {
            DataSourceDriver driver = jdbcDataSourcePersistenceManager.findByName(name);
            return driver != null ? driver : deployedDrivers.get(name);
        } catch (PersistenceException e)  {
            throw new DataSourceConfigurationException(e.getMessage());
        }
    }

    /**
     * Looks up by deployed name in persistence, and otherwise in deployedDrivers under the same
     * string, which that map uses as a driver-name key.
     */
    private DataSourceDriver loadDeployedDriverByName(String name) throws DataSourceConfigurationException {
        if (name == null) { throw new IllegalArgumentException("name cannot be null"); }

        try {
            DataSourceDriver driver = jdbcDataSourcePersistenceManager.findByAutoDeployedName(name);
            return driver != null ? driver : deployedDrivers.get(name);
        } catch (PersistenceException e)  {
            throw new DataSourceConfigurationException(e.getMessage());
        }
    }

    /**
     * Example: message "M" and connections [a, b] give "M: DataSource driver is being used by the
     * following connections: a, b". No separator goes before the first name.
     */
    private DriverReferenceException createDriverReferenceException(String message, List<String> connections) {
        StringBuilder sb = new StringBuilder(message);

        sb.append(": DataSource driver is being used by the following connections: ");
        for(int i=0; i<connections.size(); i++) {
            if (i > 0) { sb.append(", ");}
            sb.append(connections.get(i));
        }

        return new DriverReferenceException(sb.toString());
    }

    /**
     * Only the "port" option is checked, and an options map without it passes. "5432" passes,
     * while "", a null value, "54a" and "99999999999" (beyond int range) fail. The options map
     * itself must not be null.
     */
    private void validateDataSource(Map<String, String> options) throws DataSourceConfigurationException {
        String portOptionKeyName = "port";
        if (options.containsKey(portOptionKeyName)) {
            String portOptionValue = options.get(portOptionKeyName);
            logger.debug("Port Option Value: {}", portOptionValue);
            if (portOptionValue == null || portOptionValue.length() == 0) {
                throw new DataSourceConfigurationException("The port number supplied is empty or of zero length. Please supply a number that contains only numeric values for the port setting.");
            }
            try {
                Integer.valueOf(portOptionValue);
            } catch (NumberFormatException nfe) {
                throw new DataSourceConfigurationException("The port number supplied is not a valid numeric value that can be used to establish a connection with the database. Please supply a number that contains only numeric values for the port setting.");
            }
        }
    }

    private ResourceConnectionDefinition convert(DataSourceConnection dsconnection) {
        if (dsconnection == null) {
            return null;
        }
        // The type name is the driver's name. That name is how connections are later grouped by
        // driver, as in deleteDriver.
        ResourceConnectionType type = new ResourceConnectionType("Platform.JdbcDataSourceResourceConnectionFactory", dsconnection.getDataSourceDriver().getName());

        return new ResourceConnectionDefinition(dsconnection.getId(),
                dsconnection.getName(),
                false,
                type,
                dsconnection.getOptions()
                );
    }

    /**
     * The driver is resolved by name from persistence or deployedDrivers. If neither has it, the
     * connection carries a null driver.
     */
    private DataSourceConnection convert(ResourceConnectionDefinition connection)  throws DataSourceConfigurationException {
        if (connection == null) {
            return null;
        }

        DataSourceDriver driver = getDriverByName(connection.getResourceConnectionType().getName());
        DataSourceConnection dsConnection = new DataSourceConnection(connection.getId(), connection.getName(), driver);
        Map<String, String> options = new HashMap<>();
        // The option list becomes a map keyed by option name; if two options share a name, the
        // later one wins.
        connection.getOptions().forEach( o->  options.put(o.getName(),o.getValue()));
        dsConnection.setOptions(options);
        return dsConnection;
    }

    /**
     * Value of registeredJdbcDrivers: the local File that a driver URL points to.
     */
    static class RegisteredJdbcDriverEntry {
        private File file;

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        @Override
        public String toString() {
            return "RegisteredJdbcDriverEntry{" +
                    "file=" + file +
                    '}';
        }
    }


}
