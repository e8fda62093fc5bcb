// Stand-in for the host's base of a CAR's contents: the fields a subclass fills while reading the CAR,
// and the walk over the entries of its exploded directory (the CAR deployer unpacks every CAR), each
// handed to processEntry as a root-relative path with "/" separators.
package com.pb.spectrum.platform.server.common.deploy.car;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.DataSchema;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Manifest;
import java.util.stream.Stream;

public abstract class CarFile {
    public static final String META_DIR = "META-INF/";
    public static final String REPORT_DIR = "CAR-INF/reports/";
    public static final String CONNECTION_META_DIR = "CAR-INF/connections/";

    protected CarMetadata carMetaData;
    protected ObjectMapper objectMapper;
    protected ClassLoader carClassLoader;
    protected File carFile;
    protected URL baseURL;
    protected Manifest manifest;
    protected String vendor;
    protected String name;
    protected String carSchemaEntry;
    protected DataSchema carSchema;

    protected CarFile(CarMetadata carMetadata, URL url, ClassLoader classLoader, ObjectMapper objectMapper) {
    }

    protected void buildEntryLists() throws IOException {
        Path root = carFile.toPath();
        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(Files::isRegularFile).forEach(p -> processEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
        }
    }

    protected abstract void processEntry(String path);
}
