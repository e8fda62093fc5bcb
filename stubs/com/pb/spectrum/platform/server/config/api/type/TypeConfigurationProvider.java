// Stand-in for the host's type registry API.
package com.pb.spectrum.platform.server.config.api.type;

public interface TypeConfigurationProvider {
    TypeConfiguration getTypeConfiguration(String typeName);

    void register(TypeConfiguration typeConfiguration) throws TypeConfigurationException;

    void unregister(String typeName);
}
