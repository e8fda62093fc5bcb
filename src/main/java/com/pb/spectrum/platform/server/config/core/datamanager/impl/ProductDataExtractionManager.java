/*
 * Keeps the product-to-directory list of extraction locations in a persistence store rather than
 * in memory, and every read goes back to that store. initialize() must run after the persistence
 * manager is set. It checks for the platform entry and creates it from the configured default, or
 * from ../ref-data when none is set. register stores an entry, and unregister removes one but
 * refuses platform. getExtractionDirectories flattens the full list into a map.
 */
package com.pb.spectrum.platform.server.config.core.datamanager.impl;

import com.pb.spectrum.api.remoting.cache.CachedManagerInvalidate;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataExtractionLocation;
import com.pb.spectrum.platform.server.config.persistence.api.product.ProductDataExtractionPersistenceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=ProductDataExtractionManager",
        description = "Manages configured extraction locations for product data deployed as SPD files")
public class ProductDataExtractionManager {
    private static final Logger logger = LoggerFactory.getLogger(ProductDataExtractionManager.class);
    /**
     * Fallback used only when no default location has been injected, or when the injected one is
     * empty.
     */
    private static final String DEFAULT_EXTRACTION_LOCATION = "../ref-data";

    private ProductDataExtractionPersistenceManager productDataExtractionPersistenceManager;

    /**
     * Optional override for the platform location; null and the empty string both mean use the
     * fallback.
     */
    private String defaultExtractionLocation;

    public void setProductDataExtractionPersistenceManager(ProductDataExtractionPersistenceManager productDataExtractionPersistenceManager) {
        this.productDataExtractionPersistenceManager = productDataExtractionPersistenceManager;

    }

    public void setDefaultExtractionLocation(String defaultExtractionLocation) {
        this.defaultExtractionLocation = defaultExtractionLocation;
    }

    public void initialize() {
        //Do not rely on in Memory cache to register product data default extraction location,
        // use persistence layer instead.
        ProductDataExtractionLocation defaultLocation = productDataExtractionPersistenceManager.findByName("platform");
        // Only a missing entry triggers creation, so a stored platform path survives restarts even
        // if the configured default changes.
        if (defaultLocation == null) {
            // For example, a null or empty setting gives ../ref-data, while a setting of /opt/data
            // is used as given.
            String defaultPath = (defaultExtractionLocation != null && !defaultExtractionLocation.isEmpty()) ? defaultExtractionLocation : DEFAULT_EXTRACTION_LOCATION;
            logger.info("Registering default extraction dir " + defaultPath);
    	    add("platform", defaultPath);
        }
    }

    @ManagedOperation(
            description = "Creates or updates extraction location"
    )

    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "productName",
                    description = "Product name associated with this data extraction location"),
            @ManagedOperationParameter(name = "location",
                    description = "Absolute path or relative path (from /server/bin) to extraction directory")
    })
    @PreAuthorize("hasDefaultPermission('Platform.ProductData', 'CREATE')")
    @CachedManagerInvalidate(cachedAttributeType = "Platform.ProductDataConfiguration.ExtractLocation")
    public void register(String productName, String location)
            throws IOException {

        logger.info("Registering [" + productName + "] to " + location);
        // Goes through add, the same path initialize uses for the default, so the persistence
        // manager's persist call does the storing.
        add(productName, location);
    }

    @ManagedOperation(
            description = "Removes extraction location"
    )
    @ManagedOperationParameters({
            @ManagedOperationParameter(name = "productName",
                    description = "Product name associated with this extraction location")
    })
    @PreAuthorize("hasDefaultPermission('Platform.ProductData', 'DELETE')")
    @CachedManagerInvalidate(cachedAttributeType = "Platform.ProductDataConfiguration.ExtractLocation")
    public void unregister(String productName) {
        // Keeps the default entry in place: a request for platform is logged and nothing is
        // deleted.
        if ("platform".equals(productName)) {
            logger.warn("Cannot remove product data default extraction location");
        } else {
            delete(productName);
        }
    }

    @ManagedAttribute(description = "Return registered extraction directories")
    public Map<String, String> getExtractionDirectories() {
        // A fresh map on each call, built from the full stored list. If two stored locations share
        // a product name, the later one in the list wins.
        Map<String, String> products = new HashMap<>();
        listExtractionLocations().forEach(l -> products.put(l.getProductName(), l.getPath()));
        return products;
    }

    @PreAuthorize("hasDefaultPermission('Platform.ProductData', 'READ')")
    public List<ProductDataExtractionLocation> listExtractionLocations() {
        // Reads the store on every call; no result is cached in this class.
        return productDataExtractionPersistenceManager.listAll();
    }

    //******************************************************
    //Utils
    //******************************************************
    @Transactional
    private void add(String productName, String location) {
        // Builds a new location object on each call and hands it to persist.
        ProductDataExtractionLocation extractionLocation = new ProductDataExtractionLocation(productName, location);
        productDataExtractionPersistenceManager.persist(extractionLocation);
    }

    @Transactional
    private void delete(String productName) {
        // Deletes by product name alone; unregister has already filtered out platform before this
        // runs.
        productDataExtractionPersistenceManager.delete(productName);
    }
}
