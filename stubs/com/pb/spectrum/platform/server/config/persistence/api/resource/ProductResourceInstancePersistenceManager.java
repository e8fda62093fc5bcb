// Stand-in for the host's product-resource instance store: in memory, by product/module/name; it
// keeps and hands out copies. Each saved instance is also kept on its vertex in the graph, where
// the relationship manager finds it.
package com.pb.spectrum.platform.server.config.persistence.api.resource;

import com.pb.spectrum.api.persistence.RelationshipManager;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class ProductResourceInstancePersistenceManager {
    private final Map<String, ProductResourceInstance> instances = new ConcurrentHashMap<>();
    private RelationshipManager relationshipManager;

    public void setRelationshipManager(RelationshipManager relationshipManager) {
        this.relationshipManager = relationshipManager;
    }

    public String getResourceId(String product, String module, String name) {
        return product + "/" + module + "/" + name;
    }

    public ProductResourceInstance findByProductAndModuleAndId(String product, String module, String name) {
        ProductResourceInstance instance = instances.get(getResourceId(product, module, name));
        return instance == null ? null : SerializationUtils.clone(instance);
    }

    public void save(ProductResourceInstance instance) {
        instances.put(instance.getId(), SerializationUtils.clone(instance));
        relationshipManager.store(ProductResourceInstance.class, instance.getId(), SerializationUtils.clone(instance));
    }

    public Iterable<ProductResourceInstance> findAll() {
        return instances.values().stream().map(SerializationUtils::clone).collect(Collectors.toList());
    }

    public Iterable<ProductResourceInstance> findAllByProductAndModule(String product, String module) {
        return instances.values().stream()
                .filter(i -> i.getProductName().equals(product) && i.getModuleName().equals(module))
                .map(SerializationUtils::clone).collect(Collectors.toList());
    }

    public void remove(String product, String module, String name) {
        instances.remove(getResourceId(product, module, name));
    }
}
