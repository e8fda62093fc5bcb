// Stand-in for the host's resource-connection failure.
package com.pb.spectrum.api.metadata.connection;

public class ResourceConnectionException extends Exception {
    public ResourceConnectionException(String message) {
        super(message);
    }

    public ResourceConnectionException(Throwable cause) {
        super(cause);
    }

    public ResourceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
