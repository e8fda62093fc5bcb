// Stand-in for the host's failure for a service that is not configured.
package com.pb.spectrum.platform.server.config.api.service;

public class ServiceNotFoundConfigurationException extends ServiceConfigurationException {
    public ServiceNotFoundConfigurationException(String message) {
        super(message);
    }
}
