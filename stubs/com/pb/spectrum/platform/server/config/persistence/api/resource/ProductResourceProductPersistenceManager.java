// Stand-in for the host's product store for product resources: in memory, by product name.
package com.pb.spectrum.platform.server.config.persistence.api.resource;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceProduct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;

public class ProductResourceProductPersistenceManager {
    private final Map<String, ProductResourceProduct> products = new ConcurrentHashMap<>();

    public ProductResourceProduct findById(String name) {
        ProductResourceProduct product = products.get(name);
        return product == null ? null : SerializationUtils.clone(product);
    }

    public ProductResourceProduct save(ProductResourceProduct product) {
        products.put(product.getName(), SerializationUtils.clone(product));
        return product;
    }
}
