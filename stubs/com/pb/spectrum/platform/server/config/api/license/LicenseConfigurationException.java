// Stand-in for the host's licence configuration failure.
package com.pb.spectrum.platform.server.config.api.license;

public class LicenseConfigurationException extends Exception {
    public LicenseConfigurationException(String message) {
        super(message);
    }

    public LicenseConfigurationException(Throwable cause) {
        super(cause);
    }

    public LicenseConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
