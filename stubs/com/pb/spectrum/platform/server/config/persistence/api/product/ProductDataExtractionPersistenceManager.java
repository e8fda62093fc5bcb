// Stand-in for the host's product-data extraction-location store: in memory, by product name.
package com.pb.spectrum.platform.server.config.persistence.api.product;

import com.pb.spectrum.platform.server.config.api.datamanager.ProductDataExtractionLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProductDataExtractionPersistenceManager {
    private final Map<String, ProductDataExtractionLocation> locations = new ConcurrentHashMap<>();

    public ProductDataExtractionLocation findByName(String productName) {
        return locations.get(productName);
    }

    public void persist(ProductDataExtractionLocation location) {
        locations.put(location.getProductName(), location);
    }

    public List<ProductDataExtractionLocation> listAll() {
        return new ArrayList<>(locations.values());
    }

    public void delete(String productName) {
        locations.remove(productName);
    }
}
