// Stand-in for the host's failure in handing a logging change to the runtime.
package com.pb.spectrum.platform.server.runtime.api.logging;

public class LoggingRuntimeException extends Exception {
    public LoggingRuntimeException(String message) {
        super(message);
    }
}
