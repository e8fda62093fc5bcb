// Stand-in for the host's service runtime: keeps the names of the services it was told to update.
package com.pb.spectrum.platform.server.runtime.api.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceRuntimePublisher {
    private final List<String> updatedServices = new CopyOnWriteArrayList<>();

    public void updateServices(List<String> serviceNames) {
        updatedServices.addAll(serviceNames);
    }

    public List<String> getUpdatedServices() {
        return updatedServices;
    }
}
