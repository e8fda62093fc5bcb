// Stand-in for the host's API security exception.
package com.pb.spectrum.api.security;

public class ProductSecurityException extends Exception {
    public ProductSecurityException(String message) {
        super(message);
    }

    public ProductSecurityException(Throwable cause) {
        super(cause);
    }

    public ProductSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
