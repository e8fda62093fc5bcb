// Stand-in for the host's API exception for a refused permission check.
package com.pb.spectrum.api.security;

public class ProductSecurityAccessDeniedException extends ProductSecurityException {
    public ProductSecurityAccessDeniedException(String user, String id, String type, ProductSecurityPermission permission) {
        super("User " + user + " has no " + permission + " permission on " + type + " " + id);
    }
}
