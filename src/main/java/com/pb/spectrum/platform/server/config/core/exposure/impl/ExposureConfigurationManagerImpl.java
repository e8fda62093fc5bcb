/*
 * Routes each exposure query or change to a persistence provider chosen by entity type from an
 * injected map, after checking the arguments. Every public method finds its provider through
 * getPersistenceManager, so the map must be set before any call and must hold an entry for every
 * type callers pass; a type with no entry fails with IllegalArgumentException. Read methods return
 * whatever the provider returns, and the change methods make a single delegated call.
 */
package com.pb.spectrum.platform.server.config.core.exposure.impl;

import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureConfigurationManager;
import com.pb.spectrum.platform.server.config.persistence.api.exposure.ExposurePersistenceProvider;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link ExposureConfigurationManager} using {@link ExposurePersistenceProvider}
 *
 */
public class ExposureConfigurationManagerImpl implements ExposureConfigurationManager {

    static private final Log log = LogFactory.getLog(ExposureConfigurationManagerImpl.class);

    /**
     * Entity type specific exposure persistence providers
     */
    private Map<EntityType, ExposurePersistenceProvider> exposurePersistenceProviders;

    /**
     * @param exposurePersistenceProviders
     *            the exposurePersistenceProviders to set
     */
    public void setExposurePersistenceProviders(Map<EntityType, ExposurePersistenceProvider> exposurePersistenceProviders) {
        // The map is kept by reference, so later changes made by its owner are seen here.
        this.exposurePersistenceProviders = exposurePersistenceProviders;
    }

    @Override
    @Transactional
    public boolean isEntityExposed(String entityId, EntityType entityType) {
        // Null checks run before the provider lookup, so a null argument is reported as null
        // rather than as an invalid entity type.
        if (entityId == null) {
            throw new IllegalArgumentException("entityId cannot be null");
        }
        if (entityType == null) {
            throw new IllegalArgumentException("entityType cannot be null");
        }
        ExposurePersistenceProvider persistenceProvider = getPersistenceManager(entityType);
        return persistenceProvider.isExposed(entityId);
    }

    /**
     * Returns the exposed versions for the type as the provider lists them; unlike
     * isEntityExposed, this method carries no transaction annotation.
     */
    @Override
    public Collection<Version> listExposedEntities(EntityType entityType) {
        if (entityType == null) {
            throw new IllegalArgumentException("entityType cannot be null");
        }
        if (log.isDebugEnabled()) {
            log.debug("List exposed entities");
        }
        ExposurePersistenceProvider persistenceProvider = getPersistenceManager(entityType);
        return persistenceProvider.listExposed();
    }

    @Override
    public Collection<ExposedEntityDescriptor> listExposedEntityDescriptors(EntityType entityType) {
        if (entityType == null) {
            throw new IllegalArgumentException("entityType cannot be null");
        }
        if (log.isDebugEnabled()) {
            log.debug("List exposed entity descriptors");
        }
        ExposurePersistenceProvider persistenceProvider = getPersistenceManager(entityType);
        return persistenceProvider.listExposedDescriptors();
    }

    @Override
    public Version getExposedEntity(String entityId, EntityType entityType) {
        if (entityId == null) {
            throw new IllegalArgumentException("entityId cannot be null");
        }
        if (entityType == null) {
            throw new IllegalArgumentException("entityType cannot be null");
        }
        ExposurePersistenceProvider persistenceProvider = getPersistenceManager(entityType);
        // Loads the exposed version of one entity; what comes back when nothing is exposed depends
        // on the provider.
        return persistenceProvider.loadExposed(entityId);
    }

    @Override
    @Transactional
    public void expose(String entityId, EntityType entityType, String versionId) {
        // Only versionId is checked and passed on; the provider is told what to expose by the
        // version id alone, and entityId plays no part in the call.
        if (versionId == null) {
            throw new IllegalArgumentException("versionId cannot be null");
        }
        ExposurePersistenceProvider persistenceProvider = getPersistenceManager(entityType);
        persistenceProvider.expose(versionId);
    }

    @Override
    @Transactional
    public void unexpose(String entityId, EntityType entityType) {
        if (entityId == null) {
            throw new IllegalArgumentException("versionId cannot be null");
        }
        ExposurePersistenceProvider persistenceProvider = getPersistenceManager(entityType);
        // The provider removes exposure by entity id, whereas expose works by version id.
        persistenceProvider.unexpose(entityId);
    }

    private ExposurePersistenceProvider getPersistenceManager(EntityType entityType) {
        // A type with no entry in the map gives IllegalArgumentException naming that type instead
        // of a null provider, so callers never receive null here.
        ExposurePersistenceProvider persistenceProvider = exposurePersistenceProviders.get(entityType);
        if (persistenceProvider == null) {
            throw new IllegalArgumentException("Invalid entityType: " + entityType);
        }
        return persistenceProvider;
    }

}
