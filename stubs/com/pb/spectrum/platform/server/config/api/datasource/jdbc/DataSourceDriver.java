// Stand-in for the host's JDBC driver definition: the driver class, the jars holding it, and the URL
// template with its parameters. An auto-deployed driver keeps the name it was deployed under.
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;
import java.util.List;

public class DataSourceDriver implements Serializable {
    private String id;
    private String name;
    private String jdbcDriverClassName;
    private String connectionStringTemplate;
    private String storedProcedureClassName;
    private final boolean autoDeployed;
    private final String autoDeployedName;
    private List<DataSourceDriverParameter> parameters;
    private List<DataSourceDriverURL> driverURLs;

    public DataSourceDriver(String id, String name, String jdbcDriverClassName, String connectionStringTemplate, boolean autoDeployed,
            List<DataSourceDriverParameter> parameters, List<DataSourceDriverURL> driverURLs) {
        this.id = id;
        this.name = name;
        this.jdbcDriverClassName = jdbcDriverClassName;
        this.connectionStringTemplate = connectionStringTemplate;
        this.autoDeployed = autoDeployed;
        this.autoDeployedName = autoDeployed ? name : null;
        this.parameters = parameters;
        this.driverURLs = driverURLs;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public void setJdbcDriverClassName(String jdbcDriverClassName) {
        this.jdbcDriverClassName = jdbcDriverClassName;
    }

    public String getConnectionStringTemplate() {
        return connectionStringTemplate;
    }

    public void setConnectionStringTemplate(String connectionStringTemplate) {
        this.connectionStringTemplate = connectionStringTemplate;
    }

    public String getStoredProcedureClassName() {
        return storedProcedureClassName;
    }

    public void setStoredProcedureClassName(String storedProcedureClassName) {
        this.storedProcedureClassName = storedProcedureClassName;
    }

    public boolean isAutoDeployed() {
        return autoDeployed;
    }

    public String getAutoDeployedName() {
        return autoDeployedName;
    }

    /** Drivers defined through this API are never read-only. */
    public boolean isReadOnly() {
        return false;
    }

    public List<DataSourceDriverParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<DataSourceDriverParameter> parameters) {
        this.parameters = parameters;
    }

    public List<DataSourceDriverURL> getDriverURLs() {
        return driverURLs;
    }

    public void setDriverURLs(List<DataSourceDriverURL> driverURLs) {
        this.driverURLs = driverURLs;
    }
}
