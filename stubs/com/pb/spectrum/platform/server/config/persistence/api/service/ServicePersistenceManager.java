// Stand-in for the host's service store: keeps the services saved, by name (callers save again what
// they change).
package com.pb.spectrum.platform.server.config.persistence.api.service;

import com.pb.spectrum.platform.server.config.api.service.ServiceConfiguration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicePersistenceManager {
    private final Map<String, ServiceConfiguration> services = new ConcurrentHashMap<>();

    public Iterable<ServiceConfiguration> findAll() {
        return List.copyOf(services.values());
    }

    public ServiceConfiguration findById(String name) {
        return services.get(name);
    }

    public void save(ServiceConfiguration service) {
        services.put(service.getName(), service);
    }

    public void deleteById(String name) {
        services.remove(name);
    }
}
