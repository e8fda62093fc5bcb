// Stand-in for the host's API of the logging configurations.
package com.pb.spectrum.platform.server.config.api.logging;

public interface LoggingConfigurationProvider {
}
