// Stand-in for the host's JDBC driver jar reader: a driver jar lists its driver classes in
// META-INF/services/java.sql.Driver. Each becomes a driver named after the jar (plus the class's
// simple name when the jar holds several), whose URL template takes the whole JDBC URL as ${url}.
// The driver metadata file is a properties file with the driver's NAME, ID and TEMPLATE.
package com.pb.spectrum.platform.server.common.jdbcdriverutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.stream.Collectors;

public final class JdbcDriverDeployerUtil {
    private static final String SERVICES = "META-INF/services/java.sql.Driver";
    private static final String TEMPLATE = "${url}";

    private JdbcDriverDeployerUtil() {
    }

    /** A jar of the given kind: only "jdbc" (a jar listing java.sql.Driver services) is known. */
    public static boolean accepts(URL url, String kind) {
        try {
            return "jdbc".equals(kind) && url.getPath().endsWith(".jar") && !driverClasses(url).isEmpty();
        } catch (IOException e) {
            return false;
        }
    }

    public static DriverInfo getDriverInfo(URL url) throws JdbcDriverException {
        try {
            List<String> classes = driverClasses(url);
            String jar = new File(url.getPath()).getName();
            String baseName = jar.substring(0, jar.length() - ".jar".length());
            List<DeployedDataSourceDriver> drivers = new ArrayList<>();
            Set<String> names = new LinkedHashSet<>();
            for (String driverClass : classes) {
                String name = classes.size() == 1 ? baseName : baseName + "-" + driverClass.substring(driverClass.lastIndexOf('.') + 1);
                drivers.add(new DeployedDataSourceDriver(name, driverClass, TEMPLATE, url.toString()));
                names.add(name);
            }
            return new DriverInfo(drivers, Collections.singletonMap(url, names));
        } catch (IOException e) {
            throw new JdbcDriverException(e);
        }
    }

    public static void generateDriverPropertyFile(String name, String id, String template, String path) throws JdbcDriverException {
        Properties properties = new Properties();
        properties.setProperty("NAME", name);
        properties.setProperty("ID", id);
        properties.setProperty("TEMPLATE", template);
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new JdbcDriverException(e);
        }
    }

    /** The driver's metadata, or null when there is no readable file. */
    public static Properties getDriverProperties(String path) {
        try (InputStream in = Files.newInputStream(new File(path).toPath())) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            return null;
        }
    }

    private static List<String> driverClasses(URL url) throws IOException {
        try (JarFile jar = new JarFile(new File(url.getPath()))) {
            ZipEntry services = jar.getEntry(SERVICES);
            if (services == null) {
                return Collections.emptyList();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(jar.getInputStream(services), StandardCharsets.UTF_8))) {
                return reader.lines().map(String::trim)
                        .filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
            }
        }
    }
}
