// Stand-in for the host's job settings API (its members are declared by the core's job manager).
package com.pb.spectrum.platform.server.config.api.job;

public interface JobConfigurationProvider {
}
