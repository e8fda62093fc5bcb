// Stand-in for the host's metadata of one database item: its name and its columns' SQL types, in
// column order.
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class DataSourceEntity implements Serializable {
    private final String name;
    private final LinkedHashMap<String, String> columns;

    public DataSourceEntity(String name, LinkedHashMap<String, String> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public LinkedHashMap<String, String> getColumns() {
        return columns;
    }
}
