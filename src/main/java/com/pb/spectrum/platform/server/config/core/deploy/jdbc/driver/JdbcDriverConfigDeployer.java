package com.pb.spectrum.platform.server.config.core.deploy.jdbc.driver;

import com.g1.dcg.server.deploy.AbstractDeployer;
import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.jdbcdriverutil.DeployedDataSourceDriver;
import com.pb.spectrum.platform.server.common.jdbcdriverutil.DriverInfo;
import com.pb.spectrum.platform.server.common.jdbcdriverutil.JdbcDriverDeployerUtil;
import com.pb.spectrum.platform.server.common.jdbcdriverutil.JdbcDriverException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.JdbcDataSourceConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcConverterUtils;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Deployer to deploy/undeploy a JDBC Driver
 */
public class JdbcDriverConfigDeployer extends AbstractDeployer {

    private JdbcDataSourceConfigurationManager jdbcDataSourceConfigurationManager;
    private File importPath;
    
    // stores the list of deployed drivers corresponding to the URL/Jar. 
    // Can be more than 1 since, we can have multiple drivers in a single jar.
    private Map<URL, Set<String>> deployedDrivers = Collections.synchronizedMap(new HashMap<URL,Set<String>>());

    public void setJdbcDataSourceConfigurationManager(JdbcDataSourceConfigurationManager jdbcDataSourceConfigurationManager) {
        this.jdbcDataSourceConfigurationManager = jdbcDataSourceConfigurationManager;
    }

    public void setImportPath(File importPath) {
        this.importPath = importPath;
    }

    protected void undeployAll() throws DeploymentException {

    }

    /*
    Accepts the URLs that JdbcDriverDeployerUtil recognizes as "jdbc" drivers
     */
    public boolean accepts(URL url) {
        return JdbcDriverDeployerUtil.accepts(url, "jdbc");
    }

    @SystemMethod
    public void deploy(URL url) throws DeploymentException {
        try {
            // Each driver name is keyed by its URL, so undeploy(url) can later remove exactly the
            // drivers that came from this jar.
            DriverInfo driverInfo = JdbcDriverDeployerUtil.getDriverInfo(url);
            deployedDrivers.putAll(driverInfo.getDeployedDrivers());
            for (DeployedDataSourceDriver deployedDataSourceDriver : driverInfo.getDataSourceDrivers()) {
                DataSourceDriver dataSourceDriver = JdbcConverterUtils.convertToConfig(deployedDataSourceDriver);
                boolean isNewDriver = false;
                Properties properties = getProperties(dataSourceDriver);
                // A missing metadata file (null) and a file with no ID line are treated the same:
                // the driver is marked new and a metadata file is written for it.
                if (properties != null) {
                    String id = properties.getProperty("ID");
                    // attach Id to driver
                    if (id != null) {
                        dataSourceDriver.setId(id);
                    } else {
                        isNewDriver = true;
                        attachIdToAutoDeployedDriver(dataSourceDriver);
                    }
                } else {
                    isNewDriver = true;
                    attachIdToAutoDeployedDriver(dataSourceDriver);
                }
                // A driver whose name is already registered is skipped, so deploying the same jar
                // again leaves the existing configuration as it is.
                if(jdbcDataSourceConfigurationManager.getDriverByName(dataSourceDriver.getName()) == null){
                	jdbcDataSourceConfigurationManager.deployAutoDeployedDriver(dataSourceDriver, isNewDriver);
                }
            }
        } catch (Exception e) {
            // Any failure, including a conversion or metadata-file error, stops the loop, so
            // drivers after the failing one in the same jar are not deployed.
            throw new DeploymentException(e);
        } 
    }

    /**
     * Writes the driver metadata property file for the given driver.
     */
    private void attachIdToAutoDeployedDriver(DataSourceDriver dataSourceDriver) throws JdbcDriverException {
        // The file name is the driver name with "driver-metdata.properties" appended and no
        // separator, e.g. "Oracle" gives "Oracledriver-metdata.properties"; getProperties and
        // undeploy build the same path and must stay in step with it.
        String path = importPath.getAbsolutePath() + "/" + dataSourceDriver.getName() + "driver-metdata.properties";
        JdbcDriverDeployerUtil.generateDriverPropertyFile(dataSourceDriver.getName(), dataSourceDriver.getId(),
                dataSourceDriver.getConnectionStringTemplate(), path);
    }

    /**
     * Reads the metadata file that attachIdToAutoDeployedDriver writes, found by the same
     * name-based path.
     */
    private Properties getProperties (DataSourceDriver dataSourceDriver) {
        String path = importPath.getAbsolutePath() + "/" + dataSourceDriver.getName() + "driver-metdata.properties";
        return JdbcDriverDeployerUtil.getDriverProperties(path);
    }

    /*
     remove the driver from the registry. Also remove the Metadata file from deployment folder
     */
    public void undeploy(URL url) {
        // A URL that was never deployed, or is already undeployed, has no entry, so this call does
        // nothing for it.
        Set<String> deployedDriversList = deployedDrivers.get(url);
        if (deployedDriversList != null) {
            for (String deployedDriverName : deployedDriversList) {
                jdbcDataSourceConfigurationManager.unDeployAutoDeployedDriver(deployedDriverName);
                String path = importPath.getAbsolutePath() + "/" + deployedDriverName + "driver-metdata.properties";
                File file = new File(path);
                // The delete result is ignored, so a metadata file that cannot be removed stays
                // behind and is read again on the next deploy.
                file.delete();
            }
            // The entry is dropped only after all its drivers are handled, so an exception part
            // way through keeps it for a later retry.
            deployedDrivers.remove(url);
        }
    }
}
