// Stand-in for the host's JDBC connection: a name, its driver and the options filled into the
// driver's URL template (with "user" and "password").
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.util.HashMap;
import java.util.Map;

public class DataSourceConnection {
    private final String id;
    private final String name;
    private final DataSourceDriver dataSourceDriver;
    private Map<String, String> options = new HashMap<>();

    public DataSourceConnection(String id, String name, DataSourceDriver dataSourceDriver) {
        this.id = id;
        this.name = name;
        this.dataSourceDriver = dataSourceDriver;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DataSourceDriver getDataSourceDriver() {
        return dataSourceDriver;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }
}
