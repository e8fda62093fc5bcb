// Stand-in for the host's platform configuration API (its members are declared by the manager).
package com.pb.spectrum.platform.server.config.api.platform;

public interface PlatformConfigurationProvider {
}
