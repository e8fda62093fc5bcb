// Stand-in for the host's read access to the services.
package com.pb.spectrum.platform.server.config.api.service;

public interface ServiceConfigurationProvider {
    /** The service, or null when none of that name is configured. */
    ServiceConfiguration getService(String name);
}
