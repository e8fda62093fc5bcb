/*
 * Saves and removes StageTypeInfo metadata by passing each object to a persistence manager, which
 * must be injected through the setter before either call.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.metadata;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.platform.server.config.persistence.api.stage.StageTypeInfo;
import com.pb.spectrum.platform.server.config.persistence.api.stage.StageTypeMetadataPersistenceManager;

/**
 * The annotation declares StageTypeInfo as the entity class this persister handles.
 */
@EntityMetadataPersister(entityClass = StageTypeInfo.class)
public class StageTypeMetadataPersister implements MetadataPersister<StageTypeInfo> {

    /**
     * Stays null until the setter runs, so calling persist or remove before injection throws a
     * NullPointerException.
     */
    private StageTypeMetadataPersistenceManager stageTypeMetadataPersistenceManager;

    public void setStageTypeMetadataPersistenceManager(StageTypeMetadataPersistenceManager stageTypeMetadataPersistenceManager) {
        this.stageTypeMetadataPersistenceManager = stageTypeMetadataPersistenceManager;
    }

    @Override
    public void persist(StageTypeInfo stageTypeInfo) {
        stageTypeMetadataPersistenceManager.persist(stageTypeInfo);
    }

    @Override
    public void remove(StageTypeInfo stageTypeInfo) {
        // Removal maps onto the manager's delete, and the argument is passed on without any check
        // here.
        stageTypeMetadataPersistenceManager.delete(stageTypeInfo);
    }
}
