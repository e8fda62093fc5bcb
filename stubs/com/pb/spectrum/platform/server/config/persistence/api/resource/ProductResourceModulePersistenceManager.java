// Stand-in for the host's product-resource module store: in memory, by module id; it keeps and
// hands out copies.
package com.pb.spectrum.platform.server.config.persistence.api.resource;

import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class ProductResourceModulePersistenceManager {
    private final Map<String, ProductResourceModule> modules = new ConcurrentHashMap<>();

    public String getModuleId(String product, String module) {
        return product + "/" + module;
    }

    public void save(ProductResourceModule module) {
        modules.put(module.getId(), SerializationUtils.clone(module));
    }

    public Iterable<ProductResourceModule> findAll() {
        return modules.values().stream().map(SerializationUtils::clone).collect(Collectors.toList());
    }

    public ProductResourceModule findByProductAndName(String product, String module) {
        ProductResourceModule found = modules.get(getModuleId(product, module));
        return found == null ? null : SerializationUtils.clone(found);
    }
}
