// Stand-in for the host's API of the licence.
package com.pb.spectrum.platform.server.config.api.license;

public interface LicenseConfigurationProvider {
    License getLicense() throws LicenseConfigurationException;
}
