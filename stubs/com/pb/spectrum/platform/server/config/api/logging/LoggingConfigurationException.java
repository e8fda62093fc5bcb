// Stand-in for the host's logging configuration failure.
package com.pb.spectrum.platform.server.config.api.logging;

public class LoggingConfigurationException extends Exception {
    public LoggingConfigurationException(String message) {
        super(message);
    }

    public LoggingConfigurationException(Throwable cause) {
        super(cause);
    }
}
