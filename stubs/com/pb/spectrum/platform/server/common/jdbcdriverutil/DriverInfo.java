// Stand-in for the host's account of the JDBC drivers in one jar: the drivers, and their names by jar.
package com.pb.spectrum.platform.server.common.jdbcdriverutil;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DriverInfo {
    private final List<DeployedDataSourceDriver> dataSourceDrivers;
    private final Map<URL, Set<String>> deployedDrivers;

    public DriverInfo(List<DeployedDataSourceDriver> dataSourceDrivers, Map<URL, Set<String>> deployedDrivers) {
        this.dataSourceDrivers = dataSourceDrivers;
        this.deployedDrivers = deployedDrivers;
    }

    public List<DeployedDataSourceDriver> getDataSourceDrivers() {
        return dataSourceDrivers;
    }

    public Map<URL, Set<String>> getDeployedDrivers() {
        return deployedDrivers;
    }
}
