// Stand-in for the host's marker API of the product security configuration; no member is called.
package com.pb.spectrum.platform.server.config.api.security;

public interface ProductSecurityConfigurationProvider {
}
