/*
 * Checks the JDBC driver deployer end to end with copies of the H2 driver jar taken from the test
 * classpath. A jar dropped into the scanned folder becomes an auto-deployed driver named after the
 * jar's base name. It also gets a properties file recording its id under the working directory's
 * deploy folder, and the driver downloader serves it under a Base64 key of its URL. Redeploying
 * keeps a single driver, a properties file that already exists supplies the id, and deleting the
 * jar removes the driver, its properties file and its download.
 */
package com.pb.spectrum.platform.server.config.core.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.deploy.DeploymentService;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceConnection;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriver;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DriverNotFoundException;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.JdbcDataSourceConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.datasource.jdbc.impl.JdbcDriverDownloader;
import com.pb.spectrum.platform.server.config.core.deploy.jdbc.driver.JdbcDriverConfigDeployer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdbcDriverConfigDeployerTest {
    private final JdbcDataSourceConfigurationManagerImpl jdbc =
            ServerContext.bean("jdbcDataSourceConfigurationManager", JdbcDataSourceConfigurationManagerImpl.class);
    private final JdbcDriverConfigDeployer deployer = ServerContext.bean("jdbcDriverConfigDeployer", JdbcDriverConfigDeployer.class);

    @Test
    void aDroppedDriverJarIsDeployedOnceAndUndeployedWithItsMetadata(@TempDir Path dir) throws Exception {
        // The random suffix keeps the driver name, the metadata file and the in-memory database
        // apart from other runs; the jar is named name.jar and the driver is then looked up by
        // name.
        String name = "h2-" + UUID.randomUUID();
        // Locates where org.h2.Driver was loaded from, so the test copies a real driver jar
        // instead of packing one.
        Path h2 = Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jar = Files.copy(h2, dir.resolve(name + ".jar"));
        URL url = jar.toUri().toURL();
        DeploymentService service = ServerContext.deploymentService(dir);
        service.scan();

        DataSourceDriver driver = jdbc.getDriverByName(name);
        assertTrue(driver.isAutoDeployed());
        assertEquals("org.h2.Driver", driver.getJdbcDriverClassName());
        // The path is relative, so it resolves against the process working directory, not the
        // temporary folder.
        Path metadata = Path.of("deploy", name + "driver-metdata.properties");
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(metadata)) {
            properties.load(in);
        }
        assertEquals(driver.getId(), properties.getProperty("ID"));
        JdbcDriverDownloader downloader = ServerContext.bean("jdbcDriverDownloader", JdbcDriverDownloader.class);
        assertEquals(jar.toFile(), downloader.getDriver(key(url)));
        // Opening an in-memory H2 database through the deployed driver shows that the jar's
        // classes are usable, not just registered.
        DataSourceConnection connection = new DataSourceConnection(null, "deployed", driver);
        connection.setOptions(Map.of("url", "jdbc:h2:mem:" + name, "user", "sa"));
        jdbc.testConnection(connection);

        // Deploying the same URL a second time must keep the existing id and leave exactly one
        // deployed driver with this name.
        deployer.deploy(url);
        assertEquals(driver.getId(), jdbc.getDriverByName(name).getId());
        assertEquals(1, jdbc.listDeployedDrivers().stream().filter(d -> d.getName().equals(name)).count());

        // a jar whose metadata file is still there, as after a restart, keeps its id and downloads
        String kept = "h2-" + UUID.randomUUID();
        // The properties file is written before its jar appears, so the scan must take the stored
        // ID instead of creating a new one.
        Properties stored = new Properties();
        stored.setProperty("ID", "stored-id");
        try (OutputStream out = Files.newOutputStream(Path.of("deploy", kept + "driver-metdata.properties"))) {
            stored.store(out, null);
        }
        Path keptJar = Files.copy(h2, dir.resolve(kept + ".jar"));
        service.scan();
        assertEquals("stored-id", jdbc.getDriverByName(kept).getId());
        assertEquals(keptJar.toFile(), downloader.getDriver(key(keptJar.toUri().toURL())));

        // Removing the first jar undeploys only that driver; the kept jar's download must still
        // resolve afterward.
        Files.delete(jar);
        service.scan();
        assertNull(jdbc.getDriverByName(name));
        assertFalse(Files.exists(metadata));
        assertThrows(DriverNotFoundException.class, () -> downloader.getDriver(key(url)));
        assertEquals(keptJar.toFile(), downloader.getDriver(key(keptJar.toUri().toURL())));
        // Cleans up by undeploying the kept driver the same way, so it does not outlive the test.
        Files.delete(keptJar);
        service.scan();
    }

    /**
     * The key is the URL string's bytes in the platform default charset, Base64-encoded, which is
     * how the downloader is queried for each jar.
     */
    private static String key(URL url) {
        return Base64.getEncoder().encodeToString(url.toString().getBytes());
    }
}
