/*
 * Saves and removes DataflowReportInfo metadata by passing each object straight to a persistence
 * manager, which must be injected through the setter before either call.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.metadata;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.report.DataflowReportInfo;
import com.pb.spectrum.platform.server.config.persistence.api.report.DataflowReportMetadataPersistenceManager;

/**
 * The annotation declares DataflowReportInfo as the entity class this persister handles.
 */
@EntityMetadataPersister(entityClass = DataflowReportInfo.class)
public class DataflowReportMetadataPersister implements MetadataPersister<DataflowReportInfo> {

    /**
     * Stays null until the setter runs, so calling persist or remove before injection throws a
     * NullPointerException.
     */
    private DataflowReportMetadataPersistenceManager dataflowReportMetadataPersistenceManager;

    public void setDataflowReportMetadataPersistenceManager(DataflowReportMetadataPersistenceManager dataflowReportMetadataPersistenceManager) {
        this.dataflowReportMetadataPersistenceManager = dataflowReportMetadataPersistenceManager;
    }

    public void persist(DataflowReportInfo dataflowReport) {
        dataflowReportMetadataPersistenceManager.persist(dataflowReport);
    }

    public void remove(DataflowReportInfo dataflowReport) {
        // Removal maps onto the manager's delete, and the argument is passed on without any check
        // here.
        dataflowReportMetadataPersistenceManager.delete(dataflowReport);
    }
}
