// Stand-in for the host's version store: versions in memory by id, in the order they were committed,
// handing out copies, and which version of each entity is exposed.
package com.pb.spectrum.platform.server.config.persistence.api.versioning;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.api.versioning.VersionDescriptor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class VersionPersistenceManager<T extends Version> {
    private final Map<String, T> versions = Collections.synchronizedMap(new LinkedHashMap<>());
    /** entity type and id -> id of the exposed version */
    private final Map<String, String> exposed = new ConcurrentHashMap<>();

    public String addVersion(T version) {
        String id = UUID.randomUUID().toString();
        version.setId(id);
        versions.put(id, SerializationUtils.clone(version));
        return id;
    }

    /** Stores a copy of the version under the id it already has, replacing what was there. */
    public void putVersion(T version) {
        versions.put(version.getId(), SerializationUtils.clone(version));
    }

    public T loadVersion(String id) {
        T version = id == null ? null : versions.get(id);
        return version == null ? null : SerializationUtils.clone(version);
    }

    public void removeVersion(String id) {
        T removed = versions.remove(id);
        if (removed != null) {
            exposed.remove(key(removed.getEntityType(), removed.getEntityId()), id);
        }
    }

    public void updateVersionMetadata(String id, String name, String comment) {
        T version = versions.get(id);
        if (version == null) {
            throw new IllegalArgumentException("Version " + id + " not found");
        }
        version.setVersionName(name);
        version.setVersionComment(comment);
    }

    public List<VersionDescriptor> listVersions(String entityId, EntityType entityType) {
        return versions.values().stream()
                .filter(v -> v.getEntityId().equals(entityId) && v.getEntityType() == entityType)
                .map(v -> new VersionDescriptor(SerializationUtils.clone(v), v.getId().equals(exposedVersionId(entityType, entityId))))
                .collect(Collectors.toList());
    }

    /** Makes the stored version the exposed one of its entity. */
    public void expose(String versionId) {
        T version = versions.get(versionId);
        if (version == null) {
            throw new IllegalArgumentException("Version " + versionId + " not found");
        }
        exposed.put(key(version.getEntityType(), version.getEntityId()), versionId);
    }

    public void unexpose(EntityType entityType, String entityId) {
        exposed.remove(key(entityType, entityId));
    }

    public String exposedVersionId(EntityType entityType, String entityId) {
        return exposed.get(key(entityType, entityId));
    }

    public List<String> exposedVersionIds(EntityType entityType) {
        return exposed.values().stream().filter(id -> versions.get(id).getEntityType() == entityType).collect(Collectors.toList());
    }

    private static String key(EntityType entityType, String entityId) {
        return Objects.requireNonNull(entityType) + ":" + entityId;
    }
}
