// Stand-in for the host's expiration configuration failure.
package com.pb.spectrum.platform.server.config.api.expiration;

public class ExpirationConfigurationException extends Exception {
    public ExpirationConfigurationException(String message) {
        super(message);
    }

    public ExpirationConfigurationException(Throwable cause) {
        super(cause);
    }
}
