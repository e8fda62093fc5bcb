// Stand-in for the host's exposure store of one entity type, kept in the version store.
package com.pb.spectrum.platform.server.config.persistence.api.exposure;

import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.persistence.api.versioning.VersionPersistenceManager;

import java.util.Collection;
import java.util.stream.Collectors;

public class ExposurePersistenceProvider {
    private EntityType entityType;
    private VersionPersistenceManager<Version> versionPersistenceManager;

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public void setVersionPersistenceManager(VersionPersistenceManager<Version> versionPersistenceManager) {
        this.versionPersistenceManager = versionPersistenceManager;
    }

    public boolean isExposed(String entityId) {
        return versionPersistenceManager.exposedVersionId(entityType, entityId) != null;
    }

    public Collection<Version> listExposed() {
        return versionPersistenceManager.exposedVersionIds(entityType).stream()
                .map(versionPersistenceManager::loadVersion).collect(Collectors.toList());
    }

    public Collection<ExposedEntityDescriptor> listExposedDescriptors() {
        return listExposed().stream().map(v -> new ExposedEntityDescriptor(v.getEntityId(), v.getId())).collect(Collectors.toList());
    }

    /** The exposed version of the entity, or null. */
    public Version loadExposed(String entityId) {
        return versionPersistenceManager.loadVersion(versionPersistenceManager.exposedVersionId(entityType, entityId));
    }

    public void expose(String versionId) {
        Version version = versionPersistenceManager.loadVersion(versionId);
        if (version == null || version.getEntityType() != entityType) {
            throw new IllegalArgumentException("No " + entityType + " version " + versionId);
        }
        versionPersistenceManager.expose(versionId);
    }

    public void unexpose(String entityId) {
        versionPersistenceManager.unexpose(entityType, entityId);
    }
}
