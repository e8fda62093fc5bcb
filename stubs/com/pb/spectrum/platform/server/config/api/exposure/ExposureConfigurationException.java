// Stand-in for the host's exposure configuration failure.
package com.pb.spectrum.platform.server.config.api.exposure;

public class ExposureConfigurationException extends Exception {
    public ExposureConfigurationException(String message) {
        super(message);
    }
}
