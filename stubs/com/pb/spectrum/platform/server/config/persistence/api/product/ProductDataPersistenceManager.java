// Stand-in for the host's product-data store: in memory, the metadata of registered data by id.
package com.pb.spectrum.platform.server.config.persistence.api.product;

import com.pb.spectrum.platform.server.common.datamanager.ProductDataMetadata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductDataPersistenceManager {
    private final Map<String, ProductDataMetadata> productData = new ConcurrentHashMap<>();

    public void createProductData(ProductDataMetadata metadata) {
        productData.put(metadata.getId(), metadata);
    }

    public void deleteProductData(ProductDataMetadata metadata) {
        productData.remove(metadata.getId());
    }
}
