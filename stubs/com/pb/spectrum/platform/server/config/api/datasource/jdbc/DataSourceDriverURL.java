// Stand-in for the host's location of one JDBC driver jar (a file: URL).
package com.pb.spectrum.platform.server.config.api.datasource.jdbc;

import java.io.Serializable;

public class DataSourceDriverURL implements Serializable {
    private final String url;

    public DataSourceDriverURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
