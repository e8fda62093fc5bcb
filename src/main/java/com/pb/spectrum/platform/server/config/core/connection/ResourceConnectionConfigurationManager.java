/*
 * Manages resource connection definitions and the descriptors that describe each
 * ResourceConnectionType, on top of the read operations it inherits from
 * ResourceConnectionConfigurationProvider. Definitions are created, updated, deleted, fetched by
 * name and listed by type, and descriptors are registered and unregistered per connection type.
 * The create, update, delete, by-name lookup and unregister methods declare
 * ResourceConnectionConfigurationException.
 */
package com.pb.spectrum.platform.server.config.core.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationException;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDescriptor;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionSecurableType;

import java.util.List;
import java.util.Set;

public interface ResourceConnectionConfigurationManager extends ResourceConnectionConfigurationProvider {
    /**
     * Returns the securable types that connection definitions can be secured under.
     */
    Set<ResourceConnectionSecurableType> getResourceConnectionSecurableTypes();

    void createConnectionDefinition(ResourceConnectionDefinition rcDef) throws ResourceConnectionConfigurationException;

    void updateConnectionDefinition(ResourceConnectionDefinition rcDef) throws ResourceConnectionConfigurationException;

    /**
     * Two delete variants take the same (name, type) arguments; which stored entries each removes
     * depends on the implementation.
     */
    void deleteConnectionDefinitionTypeName(String name, String typeName) throws ResourceConnectionConfigurationException;

    void deleteConnectionDefinitionType(String name, String type) throws ResourceConnectionConfigurationException;

    ResourceConnectionDefinition getResourceConnectionDefinitionByName(ResourceConnectionType rcType, String name) throws ResourceConnectionConfigurationException ;

    /**
     * Like the delete pair, this and the next list method take the same single type string, and
     * which definitions each returns rests with the implementation.
     */
    List<ResourceConnectionDefinition> listResourceConnectionDefinitionsTypeName(String type);

    List<ResourceConnectionDefinition> listResourceConnectionDefinitionsType(String type);

    /**
     * Unlike getResourceConnectionDefinitionByName, this takes the type as a string and declares
     * no checked exception.
     */
    ResourceConnectionDefinition getResourceConnectionDefinitionsTypeByName(String type, String name);

    ResourceConnectionDescriptor getResourceConnectionDescriptor(ResourceConnectionType rcType);

    void registerResourceConnection(ResourceConnectionDescriptor rcDescriptor);

    /**
     * Unregistering, unlike registering, declares ResourceConnectionConfigurationException.
     */
    void unregisterResourceConnection(ResourceConnectionType rcType) throws ResourceConnectionConfigurationException ;
}
