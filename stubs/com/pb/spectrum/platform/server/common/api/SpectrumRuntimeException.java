// Stand-in for the host's unchecked platform failure.
package com.pb.spectrum.platform.server.common.api;

public class SpectrumRuntimeException extends RuntimeException {
    public SpectrumRuntimeException(Throwable cause) {
        super(cause);
    }
}
