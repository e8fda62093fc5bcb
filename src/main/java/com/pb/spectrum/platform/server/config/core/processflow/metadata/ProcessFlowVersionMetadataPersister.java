/*
 * Saves and removes process flow metadata entities by forwarding each one unchanged to a process
 * flow version persistence manager. Persist goes to the manager's persist method and remove goes
 * to its remove method.
 */
package com.pb.spectrum.platform.server.config.core.processflow.metadata;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowInfo;
import com.pb.spectrum.platform.server.config.persistence.api.processflow.ProcessFlowVersionMetadataPersistenceManager;

/**
 * Process Flow metadata persister.
 */
@EntityMetadataPersister(entityClass = ProcessFlowInfo.class)
public class ProcessFlowVersionMetadataPersister implements MetadataPersister<ProcessFlowInfo> {
    /**
     * Must be set through the setter before persist or remove is called; while it is unset, both
     * calls throw NullPointerException.
     */
    private ProcessFlowVersionMetadataPersistenceManager processFlowVersionMetadataPersistenceManager;

    /**
     * Set the process flow version metadata persistence manager
     * @param processFlowVersionMetadataPersistenceManager The manager to set
     */
    public void setProcessFlowVersionMetadataPersistenceManager(ProcessFlowVersionMetadataPersistenceManager processFlowVersionMetadataPersistenceManager) {
        this.processFlowVersionMetadataPersistenceManager = processFlowVersionMetadataPersistenceManager;
    }


    @Override
    public void persist(ProcessFlowInfo entity) {
        processFlowVersionMetadataPersistenceManager.persist(entity);
    }

    @Override
    public void remove(ProcessFlowInfo entity) {
        processFlowVersionMetadataPersistenceManager.remove(entity);
    }
}
