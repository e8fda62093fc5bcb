// Stand-in for the platform's JDBC driver declared as a bean in a CAR: its name, class, URL template,
// jar paths and URL parameters.
package com.pb.spectrum.api.datasource;

import java.util.ArrayList;
import java.util.Collection;

public class DeployedJdbcDriver {
    private String name;
    private String connectionStringTemplate;
    private String jdbcDriverClassName;
    private String storedProcedureClassName;
    private Collection<String> driverPaths = new ArrayList<>();
    private Collection<Parameter> parameters = new ArrayList<>();

    /** A parameter of the URL template: its name and the token it replaces. */
    public static class Parameter {
        private String name;
        private String token;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConnectionStringTemplate() {
        return connectionStringTemplate;
    }

    public void setConnectionStringTemplate(String connectionStringTemplate) {
        this.connectionStringTemplate = connectionStringTemplate;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public void setJdbcDriverClassName(String jdbcDriverClassName) {
        this.jdbcDriverClassName = jdbcDriverClassName;
    }

    public String getStoredProcedureClassName() {
        return storedProcedureClassName;
    }

    public void setStoredProcedureClassName(String storedProcedureClassName) {
        this.storedProcedureClassName = storedProcedureClassName;
    }

    public Collection<String> getDriverPaths() {
        return driverPaths;
    }

    public void setDriverPaths(Collection<String> driverPaths) {
        this.driverPaths = driverPaths;
    }

    public Collection<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(Collection<Parameter> parameters) {
        this.parameters = parameters;
    }
}
