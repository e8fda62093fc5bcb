package com.pb.spectrum.platform.server.config.core.expiration;

/**
 * Checks the expiry of the certificates in the server's key stores.
 */
public interface CertificateExpirationConfigurationManager {
    /**
     * No checked exception is declared, so implementations must handle their own failures.
     */
    void checkExpirations();
}
