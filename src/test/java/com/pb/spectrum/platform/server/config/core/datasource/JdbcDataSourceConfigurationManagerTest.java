/*
 * Drives the JDBC data source manager against the H2 driver on the test class path. Drivers and
 * connections go through create, read, update and delete. Each change is also checked where it
 * surfaces elsewhere: in the resource connection types, the runtime download list and the driver
 * downloader. Each test calls login before it runs and clears the security context after it, and
 * the TempDir field gives each test a fresh directory for the H2 database file. Names carry random
 * UUIDs so that entries left in the shared beans by other tests cause no clashes. One test builds
 * a real table and view, showing that the manager reaches the database through the driver jar.
 */
package com.pb.spectrum.platform.server.config.core.datasource;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverParameter;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverURL;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DriverNotFoundException;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.JdbcDriverDownload;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.connection.impl.ResourceConnectionConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.DriverReferenceException;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.DuplicateNameException;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.JdbcDataSourceConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.JdbcDriverDownloader;
import com.pb.spectrum.platform.server.config.persistence.api.jdbc.JdbcDataSourcePersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceItem;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.DataSourceRuntimeException;
import com.pb.spectrum.platform.server.runtime.api.datasource.jdbc.JdbcRuntimeDownloadProvider;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;

class JdbcDataSourceConfigurationManagerTest {
    /**
     * Paired with a driver name, this factory name forms the resource connection type that
     * registering a driver adds.
     */
    static final String JDBC_FACTORY = "Platform.JdbcDataSourceResourceConnectionFactory";
    /** The H2 jar on the test class path, handed to the runtime as the driver's jar. */
    static final String H2_JAR = org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toString();

    private final JdbcDataSourceConfigurationManagerImpl jdbc =
            ServerContext.bean("jdbcDataSourceConfigurationManager", JdbcDataSourceConfigurationManagerImpl.class);
    private final ResourceConnectionConfigurationManagerImpl connections =
            ServerContext.bean("resourceConnectionConfigurationManager", ResourceConnectionConfigurationManagerImpl.class);
    /**
     * Runtime view of driver downloads, keyed by driver name.
     */
    private final JdbcRuntimeDownloadProvider downloads = ServerContext.bean("jdbcRuntimeDownloadProvider", JdbcRuntimeDownloadProvider.class);
    /**
     * Maps a download key back to the jar file on disk.
     */
    private final JdbcDriverDownloader downloader = ServerContext.bean("jdbcDriverDownloader", JdbcDriverDownloader.class);

    @TempDir
    Path dir;

    @BeforeEach
    void logInAsAdmin() {
        login("admin");
    }

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    /**
     * The connection string's ${database} placeholder is fed by the database parameter, and the
     * single jar URL is the driver's download; the random id keeps each driver distinct.
     */
    static DataSourceDriver driver(String name, String jar) {
        return new DataSourceDriver(UUID.randomUUID().toString(), name, "org.h2.Driver", "jdbc:h2:file:${database}", false,
                List.of(new DataSourceDriverParameter("database", "${database}")), List.of(new DataSourceDriverURL(jar)));
    }

    /**
     * Registers the driver with the manager and returns the same object, so callers can read back
     * its generated name.
     */
    private DataSourceDriver createDriver() throws Exception {
        DataSourceDriver driver = driver("h2-" + UUID.randomUUID(), H2_JAR);
        jdbc.createDriver(driver);
        return driver;
    }

    /**
     * Options always supply database, user and password; extra arguments come as key/value pairs,
     * for example "port", "9092" sets port to 9092, and a pair with an existing key overrides that
     * default.
     */
    private DataSourceConnection connection(String id, String name, DataSourceDriver driver, String... options) {
        DataSourceConnection connection = new DataSourceConnection(id, name, driver);
        // A mutable HashMap, so the loop below can add or override entries.
        Map<String, String> values = new HashMap<>(Map.of("database", dir.resolve("db").toString(), "user", "sa", "password", "pw"));
        for (int i = 0; i < options.length; i += 2) {
            values.put(options[i], options[i + 1]);
        }
        connection.setOptions(values);
        return connection;
    }

    /**
     * Download keys are the Base64 of the jar URL string; the same value ends the download link.
     */
    private static String key(String jar) {
        return Base64.getEncoder().encodeToString(jar.getBytes());
    }

    @Test
    void driversAreCreatedOfferedForDownloadUpdatedAndDeleted() throws Exception {
        DataSourceDriver driver = createDriver();
        String name = driver.getName();
        assertEquals("org.h2.Driver", jdbc.getDriverByName(name).getJdbcDriverClassName());
        assertTrue(jdbc.listDataSourceDrivers().stream().anyMatch(d -> d.getName().equals(name)));
        // Creating a driver registers a resource connection type made of the JDBC factory and the
        // driver name.
        assertTrue(connections.getResourceConnectionTypes().contains(new ResourceConnectionType(JDBC_FACTORY, name)));
        JdbcDriverDownload download = downloads.getDownloads().get(name);
        String link = "http://localhost:8080/managers/download/config/driver/" + key(H2_JAR);
        assertEquals(List.of(link), download.getDriverUrls());
        // The link maps to the jar's file name, taken from the file: URL.
        assertEquals(Map.of(link, new File(URI.create(H2_JAR)).getName()), download.getDriverUrlsToFileMap());
        // The downloader turns the key back into the jar file.
        assertEquals(new File(URI.create(H2_JAR)), downloader.getDriver(key(H2_JAR)));

        DataSourceDriver changed = jdbc.getDriverByName(name);
        changed.setConnectionStringTemplate("jdbc:h2:file:${database};IFEXISTS=TRUE");
        jdbc.updateDriver(changed);
        assertEquals("jdbc:h2:file:${database};IFEXISTS=TRUE", jdbc.getDriverByName(name).getConnectionStringTemplate());
        // The update also reaches the driver held in the runtime download list.
        assertEquals(changed.getConnectionStringTemplate(), downloads.getDownloads().get(name).getDataSourceDriver().getConnectionStringTemplate());

        // Deleting undoes all three effects: lookup returns null, the download entry goes and the
        // connection type is removed.
        jdbc.deleteDriver(name);
        assertNull(jdbc.getDriverByName(name));
        assertFalse(downloads.getDownloads().containsKey(name));
        assertFalse(connections.getResourceConnectionTypes().contains(new ResourceConnectionType(JDBC_FACTORY, name)));
    }

    @Test
    void aDuplicateUnknownOrRenamedDriverIsRefused() throws Exception {
        DataSourceDriver first = createDriver();
        DataSourceDriver second = createDriver();
        // Only the name repeats here and the id is fresh, so uniqueness is enforced on the name.
        assertThrows(DuplicateNameException.class, () -> jdbc.createDriver(driver(first.getName(), H2_JAR)));
        assertThrows(DriverNotFoundException.class, () -> jdbc.deleteDriver("nope-" + UUID.randomUUID()));
        assertThrows(DriverNotFoundException.class, () -> downloader.getDriver(key("file:/nope-" + UUID.randomUUID() + ".jar")));
        DataSourceDriver renamed = jdbc.getDriverByName(first.getName());
        // Renaming to another existing driver's name is refused outright, while an unused new name
        // reads as a driver that is not found.
        renamed.setName(second.getName());
        assertEquals("Driver names cannot be changed", assertThrows(DataSourceConfigurationException.class, () -> jdbc.updateDriver(renamed)).getMessage());
        renamed.setName("new-" + UUID.randomUUID());
        assertThrows(DriverNotFoundException.class, () -> jdbc.updateDriver(renamed));
        // Neither failed update changed the stored template.
        assertEquals(first.getConnectionStringTemplate(), jdbc.getDriverByName(first.getName()).getConnectionStringTemplate());
    }

    @Test
    void connectionsAreCreatedReadUpdatedAndDeleted() throws Exception {
        DataSourceDriver driver = createDriver();
        String name = "conn-" + UUID.randomUUID();
        // Created with a null id; the id of the stored copy is what the update below reuses.
        jdbc.createConnection(connection(null, name, driver, "port", "9092"));
        DataSourceConnection stored = jdbc.getConnectionByName(name);
        assertEquals(driver.getName(), stored.getDataSourceDriver().getName());
        assertEquals("9092", stored.getOptions().get("port"));
        assertTrue(jdbc.listConnections().stream().anyMatch(c -> c.getName().equals(name)));

        // A password of "****" is treated as the masked value, so the update keeps the stored pw
        // instead of writing the mask.
        jdbc.updateConnection(connection(stored.getId(), name, driver, "port", "9093", "password", "****"));
        assertEquals("9093", jdbc.getConnectionByName(name).getOptions().get("port"));
        assertEquals("pw", jdbc.getConnectionByName(name).getOptions().get("password"));

        jdbc.deleteConnection(name);
        assertNull(jdbc.getConnectionByName(name));
    }

    @Test
    void aPortMustBeANumberAndANameUnique() throws Exception {
        DataSourceDriver driver = createDriver();
        String name = "conn-" + UUID.randomUUID();
        // Empty and non-numeric ports are refused with messages matched by prefix only, and
        // neither failure leaves a connection behind.
        assertTrue(assertThrows(DataSourceConfigurationException.class, () -> jdbc.createConnection(connection(null, name, driver, "port", "")))
                .getMessage().startsWith("The port number supplied is empty"));
        assertTrue(assertThrows(DataSourceConfigurationException.class, () -> jdbc.createConnection(connection(null, name, driver, "port", "54a")))
                .getMessage().startsWith("The port number supplied is not a valid numeric value"));
        assertNull(jdbc.getConnectionByName(name));

        jdbc.createConnection(connection(null, name, driver));
        assertEquals("Connection named [" + name + "] already exists",
                assertThrows(DuplicateNameException.class, () -> jdbc.createConnection(connection(null, name, driver))).getMessage());
        // An existing name under a different id is also a duplicate on update.
        assertThrows(DuplicateNameException.class, () -> jdbc.updateConnection(connection("other-id", name, driver)));
    }

    @Test
    void theDatabaseIsReachedThroughTheDriverJar() throws Exception {
        // Creates the database directly through DriverManager with the same path and credentials
        // that connection() supplies, so the manager finds this table and view.
        try (Connection db = DriverManager.getConnection("jdbc:h2:file:" + dir.resolve("db"), "sa", "pw");
                Statement sql = db.createStatement()) {
            sql.execute("CREATE TABLE ITEMS (ID INT, NAME VARCHAR(20))");
            sql.execute("CREATE VIEW ITEM_NAMES AS SELECT NAME FROM ITEMS");
        }
        DataSourceConnection connection = connection(null, "live", createDriver());
        jdbc.testConnection(connection);
        // Item kinds are bit flags: TABLE alone yields ITEMS, and TABLE | VIEW adds ITEM_NAMES.
        assertEquals(List.of("ITEMS"), names(jdbc.findDataSourceItems(connection, null, "PUBLIC", DataSourceItem.TABLE)));
        assertEquals(List.of("ITEMS", "ITEM_NAMES"), names(jdbc.findDataSourceItems(connection, null, "PUBLIC", DataSourceItem.TABLE | DataSourceItem.VIEW)));
        // H2 reports the INT column as INTEGER and the VARCHAR column as CHARACTER VARYING.
        assertEquals(Map.of("ID", "INTEGER", "NAME", "CHARACTER VARYING"), jdbc.getEntityMetadata(connection, "PUBLIC.ITEMS").getColumns());
        assertEquals("\"", jdbc.getQuoteIdentifier(connection));

        // A wrong password in the same options map makes the next test fail; the driver's
        // SQLException arrives wrapped first in a runtime exception, then in a configuration
        // exception.
        connection.getOptions().put("password", "wrong");
        DataSourceConfigurationException failure = assertThrows(DataSourceConfigurationException.class, () -> jdbc.testConnection(connection));
        assertInstanceOf(DataSourceRuntimeException.class, failure.getCause());
        assertInstanceOf(SQLException.class, failure.getCause().getCause());
    }

    /**
     * Sorting the names makes the comparison independent of set iteration order.
     */
    private static List<String> names(java.util.Set<DataSourceItem> items) {
        return items.stream().map(DataSourceItem::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void aDriverInUseIsNotDeleted() throws Exception {
        DataSourceDriver driver = createDriver();
        String name = "conn-" + UUID.randomUUID();
        jdbc.createConnection(connection(null, name, driver));
        // A driver referenced by a connection cannot be deleted, and the connection still points
        // at it; once the connection is deleted, the driver can be.
        assertThrows(DriverReferenceException.class, () -> jdbc.deleteDriver(driver.getName()));
        assertEquals(driver.getName(), jdbc.getConnectionByName(name).getDataSourceDriver().getName());
        jdbc.deleteConnection(name);
        jdbc.deleteDriver(driver.getName());
        assertNull(jdbc.getDriverByName(driver.getName()));
    }

    @Test
    void aDriverStoredBeforeTheStartIsRegisteredAndCanBeDownloaded() throws Exception {
        // A copy of the H2 jar under a new random name, so its URL and download key differ from
        // those of every other driver.
        Path jar = Files.copy(Path.of(URI.create(H2_JAR)), dir.resolve("h2-" + UUID.randomUUID() + ".jar"));
        DataSourceDriver stored = driver("stored-" + UUID.randomUUID(), jar.toUri().toString());
        // Persisted straight to the store, so that no registration happens until start runs.
        ServerContext.bean("jdbcDataSourcePersistenceManager", JdbcDataSourcePersistenceManager.class).persist(stored);
        // After start, the stored driver has a connection type and a download key that resolves to
        // the copied jar.
        jdbc.start();
        assertTrue(connections.getResourceConnectionTypes().contains(new ResourceConnectionType(JDBC_FACTORY, stored.getName())));
        assertEquals(jar.toFile(), downloader.getDriver(key(jar.toUri().toString())));
    }
}
