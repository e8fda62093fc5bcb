// Stand-in for the host's resource-connection store: in memory, by id (a new one gets a random id);
// it keeps and hands out copies.
package com.pb.spectrum.platform.server.config.persistence.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDefinition;
import com.pb.spectrum.platform.server.config.api.connection.ResourceConnectionDescriptor;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class ResourceConnectionPersistenceManager {
    private final Map<String, ResourceConnectionDefinition> definitions = new ConcurrentHashMap<>();

    /** The descriptor of the definition's type is not needed by this store. */
    public ResourceConnectionDefinition save(ResourceConnectionDefinition definition, ResourceConnectionDescriptor descriptor) {
        ResourceConnectionDefinition copy = SerializationUtils.clone(definition);
        if (copy.getId() == null) {
            copy.setId(UUID.randomUUID().toString());
        }
        definitions.put(copy.getId(), copy);
        return SerializationUtils.clone(copy);
    }

    public void deleteById(String id) {
        definitions.remove(id);
    }

    public ResourceConnectionDefinition findById(String id) {
        ResourceConnectionDefinition definition = definitions.get(id);
        return definition == null ? null : SerializationUtils.clone(definition);
    }

    public boolean exists(String name, String type) {
        return findByNameAndType(name, type) != null;
    }

    public ResourceConnectionDefinition findByNameAndType(String name, String type) {
        return first(d -> d.getName().equals(name) && d.getType().equals(type));
    }

    public ResourceConnectionDefinition findByNameAndConnectionTypeName(String name, String typeName) {
        return first(d -> d.getName().equals(name) && d.getResourceConnectionType().getName().equals(typeName));
    }

    public ResourceConnectionDefinition findByNameAndConnectionType(String name, ResourceConnectionType type) {
        return first(d -> d.getName().equals(name) && d.getResourceConnectionType().equals(type));
    }

    public List<ResourceConnectionDefinition> findAll() {
        return find(d -> true);
    }

    public List<ResourceConnectionDefinition> findAllByType(String type) {
        return find(d -> d.getType().equals(type));
    }

    public List<ResourceConnectionDefinition> findAllByTypeName(String typeName) {
        return find(d -> d.getResourceConnectionType().getName().equals(typeName));
    }

    private ResourceConnectionDefinition first(Predicate<ResourceConnectionDefinition> test) {
        List<ResourceConnectionDefinition> found = find(test);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<ResourceConnectionDefinition> find(Predicate<ResourceConnectionDefinition> test) {
        return definitions.values().stream().filter(test).map(SerializationUtils::clone).collect(Collectors.toList());
    }
}
