// Stand-in for the host's connection as the JDBC runtime takes it: driver class and jars, the filled-in
// URL, user and password.
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.util.List;

public class JdbcDataSourceConnection {
    private final String driverClassName;
    private final List<String> driverUrls;
    private final String url;
    private final String user;
    private final String password;

    public JdbcDataSourceConnection(String driverClassName, List<String> driverUrls, String url, String user, String password) {
        this.driverClassName = driverClassName;
        this.driverUrls = driverUrls;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public List<String> getDriverUrls() {
        return driverUrls;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
