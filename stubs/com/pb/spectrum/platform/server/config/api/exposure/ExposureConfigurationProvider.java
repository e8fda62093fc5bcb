// Stand-in for the host's exposure API: the exposed versions, read side.
package com.pb.spectrum.platform.server.config.api.exposure;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.Collection;

public interface ExposureConfigurationProvider {
    Collection<Version> listExposedEntities(EntityType entityType) throws ExposureConfigurationException;

    Version getExposedEntity(String entityId, EntityType entityType) throws ExposureConfigurationException;
}
