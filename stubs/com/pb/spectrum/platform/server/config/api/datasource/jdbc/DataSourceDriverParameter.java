// Stand-in for the host's JDBC driver parameter: a connection option and the token of the driver's
// URL template it replaces.
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;

public class DataSourceDriverParameter implements Serializable {
    private final String name;
    private final String token;

    public DataSourceDriverParameter(String name, String token) {
        this.name = name;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }
}
