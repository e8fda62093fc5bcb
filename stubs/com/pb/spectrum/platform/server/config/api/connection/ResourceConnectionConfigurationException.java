// Stand-in for the host's resource-connection configuration failure.
package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;

public class ResourceConnectionConfigurationException extends ResourceConnectionException {
    public ResourceConnectionConfigurationException(String message) {
        super(message);
    }

    public ResourceConnectionConfigurationException(Throwable cause) {
        super(cause);
    }

    public ResourceConnectionConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
