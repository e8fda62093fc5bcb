// Stand-in for the host's JDBC data-source configuration API.
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

public interface JdbcDataSourceConfigurationProvider {
    void deployDriver(DataSourceDriver driver);

    DataSourceConnection getConnectionByName(String name) throws DataSourceConfigurationException;
}
