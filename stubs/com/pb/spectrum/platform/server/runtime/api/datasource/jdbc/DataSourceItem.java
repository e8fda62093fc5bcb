// Stand-in for the host's database item found by browsing: schema, name and table type.
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.io.Serializable;
import java.util.Objects;

public class DataSourceItem implements Serializable {
    /** Item kinds, combined as a mask in a search. */
    public static final int TABLE = 1;
    public static final int VIEW = 2;

    private final String schema;
    private final String name;
    private final String type;

    public DataSourceItem(String schema, String name, String type) {
        this.schema = schema;
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataSourceItem && Objects.equals(schema, ((DataSourceItem) o).schema)
                && Objects.equals(name, ((DataSourceItem) o).name) && Objects.equals(type, ((DataSourceItem) o).type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, name, type);
    }
}
