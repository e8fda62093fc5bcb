// Stand-in for the host's exception for a refused login.
package com.g1.dcg.server.security;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
