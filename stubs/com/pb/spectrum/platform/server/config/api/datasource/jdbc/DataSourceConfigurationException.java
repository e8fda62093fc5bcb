// Stand-in for the host's JDBC data-source configuration failure.
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

public class DataSourceConfigurationException extends Exception {
    public DataSourceConfigurationException(String message) {
        super(message);
    }

    public DataSourceConfigurationException(Throwable cause) {
        super(cause);
    }

    public DataSourceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
