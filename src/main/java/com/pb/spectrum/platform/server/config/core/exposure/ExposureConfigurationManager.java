package com.pb.spectrum.platform.server.config.core.exposure;

import com.pb.spectrum.platform.server.config.api.exposure.ExposedEntityDescriptor;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;

import java.util.Collection;

/**
 * Manages which entities are exposed, per entity type. Implementations may reject an entity type
 * that has no backing store with an unchecked exception rather than the declared checked one.
 */
public interface ExposureConfigurationManager extends ExposureConfigurationProvider {

    /**
     * @param entityId
     * @param entityType
     * @return true if the entity is exposed, false if not
     * @throws ExposureConfigurationException
     */
    public boolean isEntityExposed(String entityId, EntityType entityType) throws ExposureConfigurationException;

    /**
     * Exposes an entity
     * @param entityId
     * @param entityType
     * @param versionId
     * @throws ExposureConfigurationException
     */
    public void expose(String entityId, EntityType entityType, String versionId) throws ExposureConfigurationException;

    /**
     * Unexposes an entity
     * @param entityId
     * @param entityType
     * @throws ExposureConfigurationException
     */
    public void unexpose(String entityId, EntityType entityType) throws ExposureConfigurationException;

    /**
     * List the descriptors of all exposed entities of the given type
     */
    public Collection<ExposedEntityDescriptor> listExposedEntityDescriptors(EntityType entityType) throws ExposureConfigurationException;
}
