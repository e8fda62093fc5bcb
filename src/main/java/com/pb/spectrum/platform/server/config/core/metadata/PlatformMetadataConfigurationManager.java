package com.pb.spectrum.platform.server.config.core.metadata;

import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersisterProvider;

/**
 * The platform's registry of metadata persisters, handed to other managers as their persister
 * provider; the transitions the persisters declare reach the metadata graph.
 */
public interface PlatformMetadataConfigurationManager extends MetadataPersisterProvider {

    void registerMetadataPersister(MetadataPersister metadataPersister);

    /**
     * Removed by entity class and name, not by the registered instance.
     */
    void unregisterMetadataPersister(Class<?> entityClass, String entityName);
}
