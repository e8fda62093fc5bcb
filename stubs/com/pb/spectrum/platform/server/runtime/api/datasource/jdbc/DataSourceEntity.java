// Stand-in for the host's metadata of one database item: its columns' SQL types, in
// column order.
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class DataSourceEntity implements Serializable {
    private final LinkedHashMap<String, String> columns;

    public DataSourceEntity(LinkedHashMap<String, String> columns) {
        this.columns = columns;
    }

    public LinkedHashMap<String, String> getColumns() {
        return columns;
    }
}
