// Stand-in for the host's per-resource expiration settings store: in memory, by resource id; it
// keeps and hands out copies.
package com.pb.spectrum.platform.server.config.persistence.api.expiration;

import com.pb.spectrum.platform.server.config.api.expiration.ExpirationConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class ExpirationPersistenceManager {
    private final Map<ProductResourceIdentifier, ExpirationConfiguration> configurations = new ConcurrentHashMap<>();

    public ExpirationConfiguration get(ProductResourceIdentifier id) {
        ExpirationConfiguration configuration = configurations.get(id);
        return configuration == null ? null : SerializationUtils.clone(configuration);
    }

    public ExpirationConfiguration get(String product, String module, String resource) {
        return get(new ProductResourceIdentifier(product, module, resource));
    }

    public Collection<ExpirationConfiguration> listByProductAndModule(String product, String module) {
        return configurations.values().stream().filter(c -> c.getId().getProduct().equals(product) && c.getId().getModule().equals(module))
                .map(SerializationUtils::clone).collect(Collectors.toList());
    }

    public Collection<ExpirationConfiguration> listAll() {
        return configurations.values().stream().map(SerializationUtils::clone).collect(Collectors.toList());
    }

    public void create(ExpirationConfiguration configuration) {
        configurations.put(configuration.getId(), SerializationUtils.clone(configuration));
    }

    public void update(ExpirationConfiguration configuration) {
        create(configuration);
    }

    public void delete(ProductResourceIdentifier id) {
        configurations.remove(id);
    }
}
