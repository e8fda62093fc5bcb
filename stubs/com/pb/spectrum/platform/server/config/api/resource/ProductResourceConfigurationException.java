// Stand-in for the host's product-resource configuration failure.
package com.pb.spectrum.platform.server.config.api.resource;

public class ProductResourceConfigurationException extends Exception {
    public ProductResourceConfigurationException(String message) {
        super(message);
    }

    public ProductResourceConfigurationException(Throwable cause) {
        super(cause);
    }

    public ProductResourceConfigurationException(Throwable cause, String message) {
        super(message, cause);
    }
}
