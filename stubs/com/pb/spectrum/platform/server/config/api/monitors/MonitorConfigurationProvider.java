// Stand-in for the host's API of the monitor settings.
package com.pb.spectrum.platform.server.config.api.monitors;

public interface MonitorConfigurationProvider {
}
