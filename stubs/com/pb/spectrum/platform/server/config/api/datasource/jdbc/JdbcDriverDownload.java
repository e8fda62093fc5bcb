// Stand-in for the host's message telling runtime nodes where to download a JDBC driver's jars.
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.util.List;
import java.util.Map;

public class JdbcDriverDownload {
    private DataSourceDriver dataSourceDriver;
    private List<String> driverUrls;
    private Map<String, String> driverUrlsToFileMap;
    private String configurationAddress;
    private int configurationPort;

    public DataSourceDriver getDataSourceDriver() {
        return dataSourceDriver;
    }

    public void setDataSourceDriver(DataSourceDriver dataSourceDriver) {
        this.dataSourceDriver = dataSourceDriver;
    }

    public List<String> getDriverUrls() {
        return driverUrls;
    }

    public void setDriverUrls(List<String> driverUrls) {
        this.driverUrls = driverUrls;
    }

    public Map<String, String> getDriverUrlsToFileMap() {
        return driverUrlsToFileMap;
    }

    public void setDriverUrlsToFileMap(Map<String, String> driverUrlsToFileMap) {
        this.driverUrlsToFileMap = driverUrlsToFileMap;
    }

    public void setConfigurationAddress(String configurationAddress) {
        this.configurationAddress = configurationAddress;
    }

    public void setConfigurationPort(int configurationPort) {
        this.configurationPort = configurationPort;
    }
}
