/*
 * Keeps an in-memory index of installed product data, keyed by metadata id, where each id holds
 * the zip archives filed under it by file name along with the latest metadata seen for that id.
 * initialize() must run before anything else: it registers the ACL type, creates the index and
 * fills it by scanning every archive directory. register and registerArchiveLocation add to the
 * index through performRegister, which also persists the metadata. Deletion refuses ids that are
 * still linked to resources, then removes persistence rows, archived files and runtime data before
 * dropping the id. Downloads expose each zip under a URL whose id segment is Base64-encoded, and
 * getProductData decodes it again.
 */
package com.pb.spectrum.platform.server.config.core.datamanager.impl;

import com.pb.spectrum.api.audit.log.Audit;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.remoting.download.FileDownload;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataLocator;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataMetadata;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataDownload;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataExtractionLocation;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.datamanager.ProductDataConfigurationManager;
import com.pb.spectrum.platform.server.config.core.datamanager.ProductDataInUseException;
import com.pb.spectrum.platform.server.config.core.resource.ProductResourceToDataLinkManager;
import com.pb.spectrum.platform.server.config.persistence.api.product.ProductDataPersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.datamanager.ProductDataRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.datamanager.ProductDataRuntimePublisher;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
 * Exposed over JMX under the object name below; the managed operations and the attribute further
 * down are what that interface shows.
 */
@ManagedResource(
        objectName = "com.pb.spectrum.platform.configuration:manager=ProductDataConfigurationManager",
        description = "Data Configuration Manager")
public class ProductDataConfigurationManagerImpl
        implements ProductDataConfigurationManager {

    private static final Logger logger = LoggerFactory.getLogger(ProductDataConfigurationManagerImpl.class);
    private static final String DATABASE_ENDPOINT = "/config/database/";
    /**
     * Download URLs are built as base URL, then this path, then the encoded id, a slash and the
     * file name. getProductData carries a FileDownload path of DATABASE_ENDPOINT, which is the
     * tail of this prefix.
     */
    private static final String DATABASE_DOWNLOAD_PATH = "/managers/download" + DATABASE_ENDPOINT;

    /**
     * Created in initialize(); any call that reads it before initialize() runs gets a
     * NullPointerException. A ConcurrentHashMap is used, so concurrent register, delete and read
     * calls do not corrupt it.
     */
    private Map<String, ProductDataRegistration> registeredData;


    private ProductDataExtractionManager extractionManager;
    private ProductDataArchiveManager archiveManager;

    private ProductDataPersistenceManager productDataPersistenceManager;

    private ProductResourceToDataLinkManager linkManager;

    private AclConfigurationManager aclConfigurationManager;


    private ProductDataRuntimePublisher productDataRuntimePublisher;
    private ProductDataRuntimeProvider dataRuntimeProvider;

    private ClusterInfo clusterInfo;

    /**
     * Created here rather than injected. It is used for every directory scan: in initialize,
     * registerArchiveLocation and unregisterArchiveLocation.
     */
    private ProductDataLocator productDataLocator = new ProductDataLocator();

    public void setExtractionManager(ProductDataExtractionManager extractionManager) {
        this.extractionManager = extractionManager;
    }

    public void setArchiveManager(ProductDataArchiveManager archiveManager) {
        this.archiveManager = archiveManager;
    }

    public void setProductDataPersistenceManager(ProductDataPersistenceManager productDataPersistenceManager) {
        this.productDataPersistenceManager = productDataPersistenceManager;
    }

    public void setLinkManager(ProductResourceToDataLinkManager linkManager) {
        this.linkManager = linkManager;
    }

    public void setDataRuntimeProvider(ProductDataRuntimeProvider dataRuntimeProvider) {
        this.dataRuntimeProvider = dataRuntimeProvider;
    }

    public void setClusterInfo(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    public void setAclConfigurationManager(AclConfigurationManager aclConfigurationManager) {
        this.aclConfigurationManager = aclConfigurationManager;
    }

    public void setProductDataRuntimePublisher(ProductDataRuntimePublisher productDataRuntimePublisher) {
        this.productDataRuntimePublisher = productDataRuntimePublisher;
    }

    @SystemMethod
    public void initialize() {

        // 13 is the access type mask registered for product data
        aclConfigurationManager.registerType("Platform.ProductData", 13, true);


        // Recreated on each call, so calling initialize again drops earlier registrations before
        // the rescan.
        registeredData = new ConcurrentHashMap<>();

        // Load the data
        for (String location : archiveManager.getArchiveDirectories().values()) {

            // The try sits inside the loop, so a failed scan of one directory is logged and the
            // remaining directories still load. A ProductDataException from performRegister also
            // lands here, which ends that directory's loop but not the outer one.
            try {
                Collection<ProductDataZip> zipFiles = productDataLocator.findProductDataZips(new File(location));

                for (ProductDataZip zip : zipFiles) {
                    performRegister(zip);
                }

            } catch (ProductDataException e) {
                logger.warn("Problem locating product data files in " + location, e);
            }
        }
    }

    // ProductDataConfigurationManager inteface

    @Override
    @Audit(after = true,
            event = "Create",
            level = AuditLogger.Level.INFO,
            module = "Platform",
            objectId = "#managedData.metadata.id",
            objectType = "Product Data",
            exceptionConvertsToError = true,
            tags = {
                    "Configuration",
                    "Data",
                    "Install"
            })
    public void register(ProductDataZip managedData)
            throws ProductDataException {

        // Copy the data or throw if there's a problem
        archiveManager.archive(managedData);

        // All is good, register the data
        performRegister(managedData);
    }

    /**
     * Returns a fresh list, so a caller that changes it does not touch the index. The order
     * follows the map and is not stable.
     */
    @PreAuthorize("hasDefaultPermission('Platform.ProductData', 'READ') || hasDefaultPermission('Platform.ProductData', 'CREATE') || hasDefaultPermission('Platform.ProductData', 'DELETE')")
    public Collection<ProductDataMetadata> getRegisteredProductData()
            throws ProductDataException {

        List<ProductDataMetadata> metadataList = new ArrayList<>();

        for (ProductDataRegistration reg : registeredData.values()) {
            metadataList.add(reg.getMetadata());
        }

        return metadataList;
    }

    @Audit(after = true,
            event = "Delete",
            level = AuditLogger.Level.INFO,
            module = "Platform",
            objectId = "#id",
            objectType = "Product Data",
            exceptionConvertsToError = true,
            tags = {
                    "Configuration",
                    "Data",
                    "Uninstall"
            })
    @ManagedOperation(
            description = "Delete registered product data")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "id",
                    description = "Unique identifier of data to remove")
    })
    @PreAuthorize("hasDefaultPermission('Platform.ProductData', 'DELETE')")
    public void deleteProductData(String id)
            throws ProductDataException {

        // getEntry throws for an unknown id, so nothing is touched when the id is not registered.
        ProductDataRegistration entry = getEntry(id);

        Collection<ProductResourceInstance> linkedResources = linkManager.getLinkedResources(id);

        // Any linked resource blocks the delete before a single record or file is removed, and the
        // exception carries the blocking resources.
        if (linkedResources.size() > 0) {
            throw new ProductDataInUseException(linkedResources);
        }

        // A failure partway through is logged and rethrown. Zips handled before the failure are
        // already gone from persistence and the archive, but the id stays registered.
        try {
            // Delete the archived files
            for (ProductDataZip zip : entry.getRegisteredZips().values()) {
                logger.info("Deleting " + zip.getLocation().getName());
                // This calls the package-private overload that takes a zip, chosen by argument
                // type, not this method again. It deletes only that zip's persisted metadata, and
                // the file goes in the next step.
                deleteProductData(zip);

                // Remove the file from the archive
                archiveManager.remove(zip);
            }

            // Runtime data for the id is removed only after every zip has been handled without
            // error.
            dataRuntimeProvider.deleteProductData(id);

            // Entry could have more than one zip file
            registeredData.remove(id);

        } catch (ProductDataException e) {
            logger.warn("Problem deleting product data from repository", e);
            throw e;
        }
    }

    @ManagedAttribute(description = "Return List of All Product's Data")
    public List<String> getRegisteredIds(){
        // Returns a copy of the keys, so later registrations or deletes do not change the list
        // already returned.
        return new ArrayList<>(registeredData.keySet());
    }

    @ManagedOperation(
            description = "Get metadata for registered data")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "id",
                    description = "Unique identifier of data")
    })
    @PreAuthorize("hasDefaultPermission('Platform.ProductData', 'READ') || hasDefaultPermission('Platform.ProductData', 'CREATE') || hasDefaultPermission('Platform.ProductData', 'DELETE')")
    public ProductDataMetadata getRegisteredMetadata(String id)
            throws ProductDataException {
        // An unknown id throws a ProductDataException rather than returning null.
        ProductDataRegistration entry = getEntry(id);
        return entry.getMetadata();
    }

    @ManagedOperation(
            description = "Returns the physical physical file location for the registered data")
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "id",
                    description = "Unique identifier of data")
    })
    @PreAuthorize("hasDefaultPermission('Platform.ProductData', 'READ') || hasDefaultPermission('Platform.ProductData', 'CREATE') || hasDefaultPermission('Platform.ProductData', 'DELETE')")
    public List<String> getRegisteredProductDataLocation(String id)
            throws ProductDataException {
        // Returns the absolute path of every zip under the id. Their order follows the map.
        ProductDataRegistration entry = getEntry(id);
        List<String> locations = new ArrayList<>();
        entry.getRegisteredZips().forEach((filename, zip) -> {
            locations.add(zip.getLocation().getAbsolutePath());
        });
        return locations;
    }

    // Helper methods

    public Map<String, String> getExtractionLocations() {
        // Passes through the extraction manager's product-name-to-path map, which is rebuilt from
        // persistence on each call.
        return extractionManager.getExtractionDirectories();
    }

    public ProductDataDownload getDownload(String forId)
            throws ProductDataException {
        ProductDataRegistration entry = registeredData.get(forId);
        // Unlike the other lookups, an unknown id yields null here instead of an exception.
        return (entry != null) ? generateDownload(entry) : null;
    }

    @Override
    @FileDownload(urlPath = DATABASE_ENDPOINT)
    @PreAuthorize("hasDefaultPermission('Platform.ProductData', 'READ') || hasDefaultPermission('Platform.ProductData', 'CREATE') || hasDefaultPermission('Platform.ProductData', 'DELETE')")
    public File getProductData(String base64EncodedId,
                               String filename)
            throws ProductDataException {

        // Reverses encodeId, so an id X arrives as WA==. Input that is not valid Base64 makes the
        // decoder throw IllegalArgumentException.
        String decodedId = decodeId(base64EncodedId);
        ProductDataRegistration reg = getEntry(decodedId);

        if (reg == null) {
            throw new IllegalArgumentException("Unknown product data ID: " + decodedId);
        }
        // The name must match the zip's own file name exactly, because addZip uses that as the
        // key. For example, a zip stored at /data/x/us.zip is found only by us.zip.
        ProductDataZip zip = reg.getRegisteredZips().get(filename);
        if (zip == null) {
            throw new IllegalArgumentException("Unknown filename for ID: " + decodedId
                    + ", filename: " + filename);
        }

        // Returns the archived file itself from where the registration points.
        return zip.getLocation();
    }

    @Override
    @PreAuthorize("hasDefaultPermission('Platform.ProductData', 'READ') || hasDefaultPermission('Platform.ProductData', 'CREATE') || hasDefaultPermission('Platform.ProductData', 'DELETE')")
    public boolean isRegistered(String id)
            throws ProductDataException {
        // Checks the index only and never throws for an unknown id.
        return registeredData.containsKey(id);
    }

    private void performRegister(ProductDataZip managedData)
            throws ProductDataException {

        // Get the metadata and persist it
        ProductDataMetadata metadata = managedData.getMetadata();
        // Persisted before the index changes, so if this call throws, the in-memory registration
        // is left as it was.
        productDataPersistenceManager.createProductData(metadata);

        // Register a new data registration if there isn't one
        String id = metadata.getId();
        // Several zips can share one id, and a later zip joins the existing registration instead
        // of replacing it. For example, a.zip and b.zip both carrying id X give one entry X that
        // holds two zips.
        ProductDataRegistration reg = registeredData.get(id);
        if (reg == null) {
            reg = new ProductDataRegistration(metadata);
        }

        // Add the new zip to the registration
        reg.addZip(managedData);

        // Update to the new metadata for that id
        reg.setMetadata(metadata); // there could be new metadata file
        // Needed to store a new registration; for an existing one it puts the same object back.
        registeredData.put(id, reg);

        logger.info("Registered " + managedData.getLocation().getName());
    }

    private ProductDataDownload generateDownload(ProductDataRegistration reg)
            throws ProductDataException {

        // Generate the data ID URL component
        String dataId = encodeId(reg.getMetadata().getId());

        // One FileDownload per zip, each pairing its URL with the local file. The list order
        // follows the zip map.
        List<ProductDataDownload.FileDownload> downloads = new ArrayList<>();
        reg.getRegisteredZips().forEach((filename, zip) -> {
            downloads.add(new ProductDataDownload.FileDownload(generateUrl(dataId, filename), zip.getLocation()));
        });

        // Carries the latest metadata stored for the id, which is the one from the most recently
        // registered zip.
        ProductDataDownload download = new ProductDataDownload(reg.getMetadata(), downloads);

        logger.debug("Generating new download: " + download);

        return download;
    }

    private String generateUrl(String dataId, String filename) {
        // Include the filename for downloading so it gets saved with the correct name
        StringBuilder url = new StringBuilder();
        // The base URL is the one clusterInfo gives for the configuration address. For example, id
        // X and file us.zip give base + /managers/download/config/database/WA==/us.zip.
        url.append(clusterInfo.getHttpInfo().getBaseUrl(clusterInfo.getConfigurationAddress()))
                .append(DATABASE_DOWNLOAD_PATH)
                .append(dataId)
                .append("/").append(filename);

        return url.toString();
    }

    private String encodeId(String id) {
        // Uses the standard Base64 alphabet with padding; decodeId applies the matching decoder to
        // get the id back.
        return Base64.getEncoder().encodeToString(id.getBytes());
    }

    private String decodeId(String id) {
        return new String(Base64.getDecoder().decode(id));
    }

    @Transactional
    void deleteProductData(ProductDataZip productData) throws ProductDataException {
        // Deletes the persisted metadata named by this zip; archive files and the in-memory index
        // are left to the caller.
        productDataPersistenceManager.deleteProductData(productData.getMetadata());
    }

    /**
     * One index entry: the latest metadata for an id plus its zips keyed by file name.
     */
    private static class ProductDataRegistration
            implements Serializable {

        private ProductDataMetadata metadata;
        /**
         * A concurrent map, so iterating over the zips while another thread adds one does not
         * fail.
         */
        private Map<String, ProductDataZip> registeredZips = new ConcurrentHashMap<>();

        ProductDataRegistration(ProductDataMetadata metadata) {
            this.metadata = metadata;
        }

        public void addZip(ProductDataZip zip) {
            String filename = zip.getLocation().getName();
            // A second zip with the same file name replaces the earlier one under that key.
            registeredZips.put(filename, zip);
        }

        public Map<String, ProductDataZip> getRegisteredZips() {
            return registeredZips;
        }

        public ProductDataMetadata getMetadata() {
            return metadata;
        }

        public void setMetadata(ProductDataMetadata metadata) {
            this.metadata = metadata;
        }
    }

    private ProductDataRegistration getEntry(final String id)
            throws ProductDataException {

        ProductDataRegistration entry = registeredData.get(id);
        if (entry == null) {
            // The shared lookup for most public methods, so every unknown id surfaces as this
            // ProductDataException.
            throw new ProductDataException("Unable to find data with ID=" + id);
        }

        return entry;
    }

    @Override
    public void registerExtractionLocation(String product, String path)
            throws ProductDataException {
        try {
            // The location is stored before the runtime is told about it. An IOException from
            // these calls is wrapped in ProductDataException, and the stored location is not
            // rolled back.
            extractionManager.register(product, path);
            //refresh runtime
            productDataRuntimePublisher.registerExtractionLocation(path);
        } catch (IOException e) {
            throw new ProductDataException(e);
        }
    }

    @Override
    public void unregisterExtractionLocation(String product) {
        // A request for the platform product is only logged by the extraction manager, so the
        // default location stays.
        extractionManager.unregister(product);
    }

    @Override
    public List<ProductDataExtractionLocation> listExtractionLocations() {
        return extractionManager.listExtractionLocations();
    }

    @Override
    public void registerArchiveLocation(String product, String path)
            throws ProductDataException {
        // Registers the directory first, then indexes each zip found there without copying it.
        // Unlike initialize, a scan or registration failure here propagates to the caller.
        archiveManager.register(product, path);
        Collection<ProductDataZip> zipFiles = productDataLocator.findProductDataZips(new File(path));
        for (ProductDataZip zip : zipFiles) {
            performRegister(zip);
        }
    }

    @Override
    public Map<String, String> listArchiveLocations() {
        return archiveManager.getArchiveDirectories();
    }

    @Override
    public void unregisterArchiveLocation(String product)
            throws ProductDataException {
        // unregister returns the directory that was bound to the product. A null or empty result
        // skips the scan; otherwise each zip found there has its persisted metadata deleted
        // through the zip overload.
        String path = archiveManager.unregister(product);
        if (path != null && !path.isEmpty()) {
            Collection<ProductDataZip> zipFiles = productDataLocator.findProductDataZips(new File(path));
            for (ProductDataZip zip : zipFiles) {
                deleteProductData(zip);
            }
        }
    }
}
