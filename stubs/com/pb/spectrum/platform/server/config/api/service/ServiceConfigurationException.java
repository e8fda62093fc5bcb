// Stand-in for the host's service configuration failure.
package com.pb.spectrum.platform.server.config.api.service;

public class ServiceConfigurationException extends Exception {
    public ServiceConfigurationException(String message) {
        super(message);
    }

    public ServiceConfigurationException(Throwable cause) {
        super(cause);
    }
}
