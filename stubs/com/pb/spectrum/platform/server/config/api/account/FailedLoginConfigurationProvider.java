// Stand-in for the host's failed-login tracking API.
package com.pb.spectrum.platform.server.config.api.account;

public interface FailedLoginConfigurationProvider {
    void resetFailAttempts(String name);

    void updateFailAttempts(String name);
}
