// Stand-in for the host's product-resource runtime: keeps the resources it was told to create,
// update and delete, in order.
package com.pb.spectrum.platform.server.runtime.api.resource;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProductResourceRuntimePublisher {
    private final List<String> calls = new CopyOnWriteArrayList<>();

    public void createProductResource(ProductResourceConfiguration configuration) {
        calls.add("create " + new ProductResourceIdentifier(configuration.getProduct(), configuration.getModule(), configuration.getName()));
    }

    public void updateProductResource(ProductResourceConfiguration configuration) {
        calls.add("update " + new ProductResourceIdentifier(configuration.getProduct(), configuration.getModule(), configuration.getName()));
    }

    public void deleteProductResource(ProductResourceIdentifier id) {
        calls.add("delete " + id);
    }

    /** What the runtime was told, e.g. "create Spatial/geo/world". */
    public List<String> getCalls() {
        return calls;
    }
}
