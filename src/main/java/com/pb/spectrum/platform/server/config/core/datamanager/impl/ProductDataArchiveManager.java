/*
 * Keeps a persisted map from location names to archive directories and files incoming product data
 * archives under them. initialize must run first: it makes sure the "platform" entry exists,
 * seeding it from defaultArchiveLocation, and creates that directory. archive picks the directory
 * registered under the archive's product name, falling back to "platform", and moves the file into
 * a product/component subdirectory there. remove resolves the same directory to bound deletion.
 * register and unregister change the map over JMX behind permission checks, and the default entry
 * cannot be unregistered.
 */
package com.pb.spectrum.platform.server.config.core.datamanager.impl;

import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataExistsException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;
import com.pb.spectrum.platform.server.config.persistence.api.datamanager.ProductDataArchivePersistenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manages product data import locations. The import location allows any product archive to by
 * moved to a given directory maintaining the product data directory structure under it.
 *
 */
@ManagedResource(
    objectName = "com.pb.spectrum.platform.configuration:manager=ProductDataArchiveManager",
description = "Manages configured import locations for product data deployed as SPD files")
public class ProductDataArchiveManager {

    private static final Logger logger = LoggerFactory.getLogger(ProductDataArchiveManager.class);
    // platform is always the default location
    private static final String DEFAULT_IMPORT_LOCATION_NAME = "platform";

    /**
     * Injected through its setter. Every lookup, save and delete of a location goes through it.
     */
    private ProductDataArchivePersistenceManager productDataArchivePersistenceManager;

    /**
     * Read only by initialize, and only while no "platform" path is stored yet. Once a path is
     * saved, changing this property has no effect.
     */
    private String defaultArchiveLocation;

    public void setDefaultArchiveLocation(String defaultArchiveLocation) {
        this.defaultArchiveLocation = defaultArchiveLocation;
    }

    public void setProductDataArchivePersistenceManager(ProductDataArchivePersistenceManager productDataArchivePersistenceManager) {
        this.productDataArchivePersistenceManager = productDataArchivePersistenceManager;
    }

    @Transactional
    public void initialize()
        throws IOException {

        // A path already stored takes precedence over the configured property.
        String defaultLocation = productDataArchivePersistenceManager.getPath(DEFAULT_IMPORT_LOCATION_NAME);
        if (defaultLocation == null) {

            // nothing saved yet, so use property from spring context
            // to create default archive location
            File defaultDir = new File(defaultArchiveLocation);
            // The canonical form resolves a relative property against the process working
            // directory, so the stored default is an absolute path.
            defaultLocation = defaultDir.getCanonicalPath();

            // save to db
            productDataArchivePersistenceManager.save(DEFAULT_IMPORT_LOCATION_NAME, defaultLocation);
        }

        File defaultLocationFile = new File(defaultLocation);
        // Because of the short-circuit, mkdirs runs only when the directory is missing. The
        // exception fires only when that creation returns false.
        if (!defaultLocationFile.exists() && !defaultLocationFile.mkdirs()) {
            throw new IllegalStateException("Unable to create default product data archive directory " + defaultLocationFile.getCanonicalPath());
        }
    }

    @ManagedOperation(description = "Creates or updates archive location")
    @ManagedOperationParameters( {
            @ManagedOperationParameter( name = "name", description = "Name associated with this archive location" ),
            @ManagedOperationParameter( name = "location", description = "Absolute path or relative path (from /server/bin) to archive directory" )
    } )
    @PreAuthorize (value="hasDefaultPermission('Platform.ProductData', 'CREATE')")
    @Transactional
    public void register(String name, String location) {
        // The location is saved exactly as given and is not canonicalized. A relative path is
        // therefore resolved against the working directory each time it is later turned into a
        // File.
        File archiveLocation = new File(location);
        if (!archiveLocation.exists()) {
            // A missing path is created as directories. An existing path is accepted only if it is
            // a directory.
            archiveLocation.mkdirs();
        } else if (!archiveLocation.isDirectory()) {
            throw new IllegalArgumentException("Cannot set archive location to a non-directory: " + archiveLocation);
        }
        logger.info("Registering [" + name + "] to " + location);
        productDataArchivePersistenceManager.save(name, location);
    }

    @ManagedOperation(description = "Removes archive location")
    @ManagedOperationParameters(
        @ManagedOperationParameter( name = "name", description = "Name associated with this archive location" )
    )
    @Transactional
    @PreAuthorize (value="hasDefaultPermission('Platform.ProductData', 'DELETE')")
    public String unregister(String name) {
        // Only the exact name "platform" is refused, and it gets a null return. A null name fails
        // the equals check and goes on to delete.
        if (DEFAULT_IMPORT_LOCATION_NAME.equals(name)) {
            logger.warn("Cannot remove product data default import location");
            return null;
        }
        return productDataArchivePersistenceManager.delete(name);
    }

    /**
     * Under the archive directory, there will be a path: product/component. This is how
     * the SPD file came in so we are replicating that.  Example:
     * /archive/product/component/products-1.0.0.spd
     *
     * @param productDataFile The product data file to archive
     * @throws ProductDataException An error during the process.
     */
    public void archive(ProductDataZip productDataFile)
        throws ProductDataException {
        // The destination directory is created before the move is attempted.
        Path destination = getDestinationPath(productDataFile);
        try {
            productDataFile.move(destination.toFile());
        } catch (ProductDataExistsException e) {
            // On this exception the incoming file is deleted quietly instead of being moved, and
            // the exception is not rethrown to the caller.
            logger.info("Unable to move file because file already exists for " +
                productDataFile.getLocation().getName() + " at " + destination);
            FileUtils.deleteQuietly(productDataFile.getLocation());
        }
    }

    /**
     * Removes data from its archive directory.
     * @param productDataFile The product data file to remove; ignored if null
     * @throws ProductDataException An error during the process.
     */
    public void remove(ProductDataZip productDataFile) throws ProductDataException {
        // A null archive is silently ignored.
        if (productDataFile != null) {
            // Uses the same lookup as archive, so the stop directory matches the root the file was
            // filed under, as long as the mapping has not changed since.
            File stopDir = getArchiveDir(productDataFile);
            productDataFile.delete(stopDir, true);
        }
    }

    @ManagedAttribute(description = "Return registered archive directories")
    public Map<String, String> getArchiveDirectories() {
        return productDataArchivePersistenceManager.listArchiveLocations();
    }

    private File getArchiveDir(ProductDataZip productData) throws ProductDataException {
        // The product name doubles as the location name. If product "geo" has a location
        // registered under "geo", that directory is used; otherwise the "platform" one is. If
        // neither is stored, new File(null) throws a NullPointerException.
        String location = productDataArchivePersistenceManager.getPath(productData.getMetadata().getProduct());
        if (location == null) {
            location = productDataArchivePersistenceManager.getPath(DEFAULT_IMPORT_LOCATION_NAME);
        }
        return new File(location);
    }

    private Path getDestinationPath(ProductDataZip productData)
        throws ProductDataException {
        try {
            File archiveDir = getArchiveDir(productData);

            // For example, archive directory /data/archive, product "geo" and component "streets"
            // give /data/archive/geo/streets.
            Path destinationDir = Paths.get(archiveDir.getAbsolutePath(), productData.getMetadata().getProduct(),
                productData.getMetadata().getComponent());
            // Succeeds when the directories already exist. Any IOException is rethrown wrapped in
            // a ProductDataException.
            Files.createDirectories(destinationDir);
            logger.debug("Archive path " + destinationDir);
            return destinationDir;
        } catch (IOException e) {
            throw new ProductDataException(e);
        }
    }
}
