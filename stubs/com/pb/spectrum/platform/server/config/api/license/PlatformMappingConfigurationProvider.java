// Stand-in for the host's API of the platform mapping.
package com.pb.spectrum.platform.server.config.api.license;

public interface PlatformMappingConfigurationProvider {
    PlatformMapping getPlatformMapping();
}
