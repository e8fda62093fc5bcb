/*
 * Contract for product data configuration. It joins the provider and publisher roles with
 * operations that register product data archives, resolve them by product and component, and add,
 * list and remove named extraction and archive locations. Every operation except the constant
 * declares ProductDataException as its failure path.
 */
package com.pb.spectrum.platform.server.config.core.datamanager;

import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataConfigurationPublisher;
import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataExtractionLocation;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ProductDataConfigurationManager extends ProductDataConfigurationProvider, ProductDataConfigurationPublisher {

    /**
     * Permission type name for product data downloads, shared by every implementer through this
     * interface.
     */
    String PRODUCT_DATA_DOWNLOAD_ACL_TYPE = "Platform.Download";

    void register(ProductDataZip productDataFile) throws ProductDataException;
    /**
     * Resolves stored data by the product and component pair, which also names the subdirectories
     * an archive is filed under.
     */
    File getProductData(String product, String component) throws ProductDataException;

    boolean isRegistered(String key) throws ProductDataException;
    void registerExtractionLocation(String name, String location) throws ProductDataException;

    void unregisterExtractionLocation(String name) throws ProductDataException;

    /**
     * Extraction locations come back as objects, while archive locations below come back as a
     * plain name-to-path map.
     */
    List<ProductDataExtractionLocation> listExtractionLocations() throws ProductDataException;

    void registerArchiveLocation(String name, String location) throws ProductDataException;

    Map<String, String> listArchiveLocations() throws ProductDataException;

    void unregisterArchiveLocation(String name) throws ProductDataException;
}
