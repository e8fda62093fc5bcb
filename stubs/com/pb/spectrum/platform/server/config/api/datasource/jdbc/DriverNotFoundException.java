// Stand-in for the host's failure for an unknown JDBC driver.
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

public class DriverNotFoundException extends DataSourceConfigurationException {
    public DriverNotFoundException(String message) {
        super(message);
    }
}
