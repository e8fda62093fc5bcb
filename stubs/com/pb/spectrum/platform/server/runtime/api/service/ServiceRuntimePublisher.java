// Stand-in for the host's service runtime: keeps the names of the services it was told to update and
// the last pool size it got for each service.
package com.pb.spectrum.platform.server.runtime.api.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceRuntimePublisher {
    private final List<String> updatedServices = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> poolSizes = new ConcurrentHashMap<>();

    public void updateServices(Collection<String> serviceNames) {
        updatedServices.addAll(serviceNames);
    }

    public void updateService(String serviceName) {
        updatedServices.add(serviceName);
    }

    public void updatePoolSizes(Map<String, Integer> sizes) {
        poolSizes.putAll(sizes);
    }

    public List<String> getUpdatedServices() {
        return updatedServices;
    }

    public Map<String, Integer> getPoolSizes() {
        return poolSizes;
    }
}
