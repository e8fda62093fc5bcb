// Stand-in for the host's API exception for a failed login.
package com.pb.spectrum.api.security;

public class ProductAuthenticationException extends ProductSecurityException {
    public ProductAuthenticationException(String message) {
        super(message);
    }
}
