// Stand-in for the host's local-system configuration API exception.
package com.pb.spectrum.platform.server.config.api.system;

public class LocalSystemConfigurationException extends Exception {
    public LocalSystemConfigurationException(String message) {
        super(message);
    }

    public LocalSystemConfigurationException(Throwable cause) {
        super(cause);
    }
}
