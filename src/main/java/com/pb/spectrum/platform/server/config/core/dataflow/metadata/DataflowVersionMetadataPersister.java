/*
 * Saves and removes DataflowInfo metadata by passing each object to
 * DataflowVersionMetadataPersistenceManager, which must be injected through the setter before
 * either call.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.metadata;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInfo;
import com.pb.spectrum.platform.server.config.persistence.api.dataflow.DataflowVersionMetadataPersistenceManager;

/**
 * The annotation declares DataflowInfo as the entity class this persister handles.
 */
@EntityMetadataPersister(entityClass = DataflowInfo.class)
public class DataflowVersionMetadataPersister implements MetadataPersister<DataflowInfo> {

    /**
     * Stays null until the setter runs, so calling persist or remove before injection throws a
     * NullPointerException.
     */
    private DataflowVersionMetadataPersistenceManager dataflowVersionMetadataPersistenceManager;

    public void setDataflowVersionMetadataPersistenceManager(DataflowVersionMetadataPersistenceManager dataflowVersionMetadataPersistenceManager) {
        this.dataflowVersionMetadataPersistenceManager = dataflowVersionMetadataPersistenceManager;
    }

    public void persist(DataflowInfo dataflowVersion) {
        dataflowVersionMetadataPersistenceManager.persist(dataflowVersion);
    }

    public void remove(DataflowInfo dataflowVersion) {
        // Removal maps onto the manager's delete, and the argument is passed on without any check
        // here.
        dataflowVersionMetadataPersistenceManager.delete(dataflowVersion);
    }
}
