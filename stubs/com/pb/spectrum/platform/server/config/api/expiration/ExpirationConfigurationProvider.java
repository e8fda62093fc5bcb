// Stand-in for the host's expiration API: the check the host's scheduler runs as the system.
package com.pb.spectrum.platform.server.config.api.expiration;

public interface ExpirationConfigurationProvider {
    void checkExpirationAsSystem() throws ExpirationConfigurationException;
}
