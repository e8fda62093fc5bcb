// Stand-in for the host's resource-connection configurator: creates and lists connections through the
// configuration core's connection manager.
package com.pb.spectrum.api.metadata.connection.config;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionException;
import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.core.connection.ResourceConnectionConfigurationManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class ResourceConnectionConfiguratorImpl implements ResourceConnectionConfigurator {
    private ResourceConnectionConfigurationManager manager;

    public void setResourceConnectionConfigurationManager(ResourceConnectionConfigurationManager manager) {
        this.manager = manager;
    }

    @Override
    public void createConnection(ResourceConnectionType type, String name, Boolean readOnly, Map<String, Serializable> options)
        throws ResourceConnectionException {
        manager.createConnection(type, name, readOnly, options);
    }

    @Override
    public Collection<String> listConnectionNamesByType(String typeName) {
        return manager.listResourceConnectionDefinitionsTypeName(typeName).stream().map(ResourceConnectionDefinition::getName).toList();
    }
}
