/*
 * Turns every Spring bean that is a DeployedJdbcDriver into a DataSourceDriver and deploys it
 * through the JDBC data source configuration manager after the bean is initialized. Driver file
 * paths are resolved against system properties overlaid with the module's properties, and each
 * must name an existing file. A bad driver is logged and skipped rather than failing the bean.
 * Other beans pass through unchanged, and the destruction callback does no work.
 */
package com.pb.spectrum.platform.server.config.core.deploy.jdbc;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.api.datasource.DeployedJdbcDriver;
import com.pb.spectrum.common.spring.PropertyParser;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverParameter;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.JdbcDataSourceConfigurationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;

public class DeployedDriverConfigurationPostProcessor implements DestructionAwareBeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DeployedDriverConfigurationPostProcessor.class);
    private JdbcDataSourceConfigurationManager jdbcDataSourceConfigurationManager;
    /**
     * Supplies the per-module properties that take precedence over system properties when driver
     * paths are resolved.
     */
    private ModuleInfo moduleInfo;

    public DeployedDriverConfigurationPostProcessor(JdbcDataSourceConfigurationManager jdbcDataSourceConfigurationManager, ModuleInfo moduleInfo) {
        this.jdbcDataSourceConfigurationManager = jdbcDataSourceConfigurationManager;
        this.moduleInfo = moduleInfo;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {

    }

    @Override
    public boolean requiresDestruction(Object bean) {
        // Driver beans are flagged for a destruction callback, but postProcessBeforeDestruction is
        // empty, so nothing is undeployed here.
        return bean instanceof DeployedJdbcDriver;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof DeployedJdbcDriver) {
            DeployedJdbcDriver deployedDriver = (DeployedJdbcDriver) bean;
            try {
                String name = deployedDriver.getName();
                String connectionStringTemplate = deployedDriver.getConnectionStringTemplate();
                String jdbcDriverClassName = deployedDriver.getJdbcDriverClassName();
                String storedProcedureClassName = deployedDriver.getStoredProcedureClassName();
                List<DataSourceDriverURL> dataSourceDriverURLs = new ArrayList<>();
                // A null or empty path list leaves the URL list empty, and the driver is then
                // deployed with no file URLs.
                if (deployedDriver.getDriverPaths() != null && deployedDriver.getDriverPaths().size() > 0) {
                    // Resolve placeholders in driver paths against system and module properties
                    // Module properties go into a copy backed by the system properties, so the
                    // JVM-wide system properties are left unchanged.
                    Properties props = new Properties(System.getProperties());
                    // Module values with the same key shadow the system ones, which act only as
                    // defaults of this Properties object.
                    props.putAll(moduleInfo.getSystemProperties());
                    for (String path : deployedDriver.getDriverPaths()) {
                        // Each path is expanded before the existence check, so the check sees the
                        // resolved location.
                        String convertedPath = PropertyParser.parseValue(path, props);
                        File file = new File(convertedPath);
                        // The thrown IllegalArgumentException is caught below, so one missing file
                        // stops this whole driver from being deployed without failing bean
                        // creation.
                        if (!file.exists()) {
                            throw new IllegalArgumentException("Specified JDBC driver file does not exist: " + file.getAbsolutePath());
                        }
                        // File.toURI makes the path absolute, so a relative path is resolved
                        // against the working directory before it is stored as a file URI string.
                        DataSourceDriverURL driverUrl = new DataSourceDriverURL(file.toURI().toString());
                        dataSourceDriverURLs.add(driverUrl);
                    }
                }
                // getParameters is streamed directly, so it must return a non-null list; each
                // parameter keeps only its name and token.
                List<DataSourceDriverParameter> parameters = deployedDriver.getParameters().stream().map(param -> new DataSourceDriverParameter(param.getName(), param.getToken())).collect(Collectors.toList());
                // The bean name is passed as the driver's first argument, ahead of the name the
                // bean reports.
                DataSourceDriver dataSourceDriver = new DataSourceDriver(beanName, name, jdbcDriverClassName, connectionStringTemplate, true, parameters, dataSourceDriverURLs);
                dataSourceDriver.setStoredProcedureClassName(storedProcedureClassName);
                jdbcDataSourceConfigurationManager.deployDriver(dataSourceDriver);
                logger.info("Deployed JDBC Driver: {}", name);
            } catch (IllegalArgumentException e) {
                logger.error("Unable to deploy JDBC Driver " + deployedDriver.getName() + ": " + e.getMessage());
            }
        }
        // The same instance is returned, never a wrapper, whether or not deployment succeeded.
        return bean;
    }
}
