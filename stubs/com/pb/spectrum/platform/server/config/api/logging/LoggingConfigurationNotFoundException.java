// Stand-in for the host's failure on an unknown logging configuration.
package com.pb.spectrum.platform.server.config.api.logging;

public class LoggingConfigurationNotFoundException extends LoggingConfigurationException {
    public LoggingConfigurationNotFoundException(String message) {
        super(message);
    }
}
