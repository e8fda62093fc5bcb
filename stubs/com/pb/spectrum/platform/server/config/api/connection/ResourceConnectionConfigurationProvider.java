// Stand-in for the host's resource-connection configuration API.
package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.Map;

public interface ResourceConnectionConfigurationProvider {
    void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly, Map<String, Serializable> options)
            throws ResourceConnectionConfigurationException;
}
