// Stand-in for the host's JDBC runtime: loads the driver class from the connection's driver jars
// (once per class and jars), connects with the filled-in URL, user and password, and answers from
// the connection and its DatabaseMetaData.
package com.pb.spectrum.platform.server.runtime.api.datasource.jdbc;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JdbcDataSourceRuntimeProvider {
    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private final Map<String, Driver> drivers = new ConcurrentHashMap<>();

    public void testConnection(JdbcDataSourceConnection connection) throws DataSourceRuntimeException {
        run(connection, c -> c.getMetaData());
    }

    /** Tables and views (as the itemType mask of DataSourceItem kinds asks) in the matching schemas. */
    public Set<DataSourceItem> findDataSourceItems(JdbcDataSourceConnection connection, String catalog, String schemaPattern, int itemType)
            throws DataSourceRuntimeException {
        return run(connection, c -> {
            Set<DataSourceItem> items = new HashSet<>();
            try (ResultSet tables = c.getMetaData().getTables(catalog, schemaPattern, "%", null)) {
                while (tables.next()) {
                    String type = tables.getString("TABLE_TYPE");
                    boolean view = type.endsWith("VIEW");
                    if (!type.startsWith("SYSTEM") && (itemType & (view ? DataSourceItem.VIEW : DataSourceItem.TABLE)) != 0) {
                        items.add(new DataSourceItem(tables.getString("TABLE_SCHEM"), tables.getString("TABLE_NAME"), type));
                    }
                }
            }
            return items;
        });
    }

    /** The columns of the item named "schema.name" (or "name" in any schema). */
    public DataSourceEntity getEntityMetadata(JdbcDataSourceConnection connection, String itemName) throws DataSourceRuntimeException {
        int dot = itemName.lastIndexOf('.');
        String schema = dot < 0 ? null : itemName.substring(0, dot);
        String name = itemName.substring(dot + 1);
        return run(connection, c -> {
            LinkedHashMap<String, String> columns = new LinkedHashMap<>();
            try (ResultSet rs = c.getMetaData().getColumns(null, schema, name, "%")) {
                while (rs.next()) {
                    columns.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
                }
            }
            return new DataSourceEntity(columns);
        });
    }

    public String getQuoteIdentifier(JdbcDataSourceConnection connection) throws DataSourceRuntimeException {
        return run(connection, c -> c.getMetaData().getIdentifierQuoteString());
    }

    private <T> T run(JdbcDataSourceConnection connection, Work<T> work) throws DataSourceRuntimeException {
        Properties properties = new Properties();
        if (connection.getUser() != null) {
            properties.setProperty("user", connection.getUser());
        }
        if (connection.getPassword() != null) {
            properties.setProperty("password", connection.getPassword());
        }
        try (Connection c = driver(connection).connect(connection.getUrl(), properties)) {
            if (c == null) {
                throw new SQLException("The driver does not take the URL " + connection.getUrl());
            }
            return work.run(c);
        } catch (Exception e) {
            throw new DataSourceRuntimeException(e);
        }
    }

    private synchronized Driver driver(JdbcDataSourceConnection connection) throws Exception {
        String key = connection.getDriverClassName() + connection.getDriverUrls();
        Driver driver = drivers.get(key);
        if (driver == null) {
            URL[] jars = new URL[connection.getDriverUrls().size()];
            for (int i = 0; i < jars.length; i++) {
                jars[i] = new URL(connection.getDriverUrls().get(i));
            }
            ClassLoader loader = new URLClassLoader(jars, ClassLoader.getPlatformClassLoader());
            driver = (Driver) Class.forName(connection.getDriverClassName(), true, loader).getDeclaredConstructor().newInstance();
            drivers.put(key, driver);
        }
        return driver;
    }
}
