// Stand-in for the host's base of checked platform failures.
package com.pb.spectrum.platform.server.common.api;

public class SpectrumException extends Exception {
    public SpectrumException(String message) {
        super(message);
    }

    public SpectrumException(String message, Throwable cause) {
        super(message, cause);
    }

    public SpectrumException(Throwable cause) {
        super(cause);
    }
}
