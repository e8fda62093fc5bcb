// Stand-in for the host's API by which module beans create resource connections.
package com.pb.spectrum.api.metadata.connection.config;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface ResourceConnectionConfigurator {
    void createConnection(ResourceConnectionType type, String connectionName, Boolean readOnly, Map<String, Serializable> options)
        throws ResourceConnectionException;

    Collection<String> listConnectionNamesByType(String resourceConnectionTypeName);
}
