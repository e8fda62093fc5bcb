// Stand-in for the host's product-data zip (.spd): a zip whose "metadata.properties" entry holds
// the data's id, product and component. It can be moved into an archive folder and deleted from
// there.
package com.pb.spectrum.platform.server.common.datamanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ProductDataZip {
    public static final String METADATA_ENTRY = "metadata.properties";

    private File location;
    private final ProductDataMetadata metadata;

    public ProductDataZip(File location) throws ProductDataException {
        this.location = location;
        try (ZipFile zip = new ZipFile(location)) {
            ZipEntry entry = zip.getEntry(METADATA_ENTRY);
            if (entry == null) {
                throw new ProductDataException("No " + METADATA_ENTRY + " in " + location.getName());
            }
            Properties properties = new Properties();
            try (InputStream in = zip.getInputStream(entry)) {
                properties.load(in);
            }
            metadata = new ProductDataMetadata(properties.getProperty("id"), properties.getProperty("product"),
                    properties.getProperty("component"));
        } catch (IOException e) {
            throw new ProductDataException(e);
        }
    }

    public ProductDataMetadata getMetadata() {
        return metadata;
    }

    public File getLocation() {
        return location;
    }

    public void move(File directory) throws ProductDataException {
        File target = new File(directory, location.getName());
        if (target.exists()) {
            throw new ProductDataExistsException("Product data already exists: " + target);
        }
        try {
            Files.move(location.toPath(), target.toPath());
        } catch (IOException e) {
            throw new ProductDataException(e);
        }
        location = target;
    }

    /** Deletes the file and, with cleanup, the folders it leaves empty up to stopDir. */
    public void delete(File stopDir, boolean cleanup) throws ProductDataException {
        if (!location.delete()) {
            throw new ProductDataException("Unable to delete " + location);
        }
        File stop = stopDir.getAbsoluteFile();
        for (File dir = location.getAbsoluteFile().getParentFile(); cleanup && dir != null && !dir.equals(stop)
                && dir.delete(); dir = dir.getParentFile()) {
        }
    }
}
