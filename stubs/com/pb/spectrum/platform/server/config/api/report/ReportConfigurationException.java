// Stand-in for the host's report configuration failure.
package com.pb.spectrum.platform.server.config.api.report;

public class ReportConfigurationException extends Exception {
    public ReportConfigurationException(String message) {
        super(message);
    }

    public ReportConfigurationException(Throwable cause) {
        super(cause);
    }
}
