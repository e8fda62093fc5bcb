// Stand-in for the host's JDBC driver found in a deployed jar: its name, class, URL template and jar.
package com.pb.spectrum.platform.server.common.jdbcdriverutil;

public class DeployedDataSourceDriver {
    private final String name;
    private final String jdbcDriverClassName;
    private final String connectionStringTemplate;
    private final String driverUrl;

    public DeployedDataSourceDriver(String name, String jdbcDriverClassName, String connectionStringTemplate, String driverUrl) {
        this.name = name;
        this.jdbcDriverClassName = jdbcDriverClassName;
        this.connectionStringTemplate = connectionStringTemplate;
        this.driverUrl = driverUrl;
    }

    public String getName() {
        return name;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public String getConnectionStringTemplate() {
        return connectionStringTemplate;
    }

    public String getDriverUrl() {
        return driverUrl;
    }
}
