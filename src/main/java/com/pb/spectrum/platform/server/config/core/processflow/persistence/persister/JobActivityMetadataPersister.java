/*
 * Hands process-flow activity entities to a job-activity data-source persistence manager: persist
 * saves and remove deletes, each through one delegated call with no work of its own. The
 * annotation binds this persister to ProcessFlowActivityInfo under the TYPE name and declares two
 * transitions, activity to file item and resource connection to file item. The manager must be
 * injected through the setter before persist or remove is called, since start prepares nothing.
 */
package com.pb.spectrum.platform.server.config.core.processflow.persistence.persister;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataTransition;
import com.pb.spectrum.api.metadata.activity.ProcessFlowActivityInfo;
import com.pb.spectrum.platform.server.config.persistence.api.processflow.JobActivityDataSourcePersistenceManager;

/**
 * {@link MetadataPersister} implementation responsible for
 * converting and passing {@link ProcessFlowActivityInfo} entities
 * to the underlying data access layer.
 *
 */
@EntityMetadataPersister(
        entityClass = ProcessFlowActivityInfo.class,
        entityName = JobActivityMetadataPersister.TYPE,
        transitions = {
                @MetadataTransition(
                        transition = "platform_ProcessFlowActivity-[fromActivityFileItem]->platform_ActivityFileItem"
                ),
                @MetadataTransition(
                        transition = "platform_ResourceConnection<-[dataSourceConnection]-" +
                                "platform_ActivityFileItem"
                )
        }
)
class JobActivityMetadataPersister implements MetadataPersister<ProcessFlowActivityInfo> {

    /**
     * The type represented by this class.
     */
    public static final String TYPE = "com.g1.dcg.server.processflow.activities.job.JobActivity";

    // Null until the setter runs; persist and remove dereference it without a check.
    private JobActivityDataSourcePersistenceManager jobActivityDataSourcePersistenceManager;

    public void setJobActivityDataSourcePersistenceManager(
            JobActivityDataSourcePersistenceManager jobActivityDataSourcePersistenceManager) {
        this.jobActivityDataSourcePersistenceManager = jobActivityDataSourcePersistenceManager;
    }

    // Empty lifecycle hook, so readiness depends only on the setter having been called.
    public void start() {
    }

    @Override
    public void persist(ProcessFlowActivityInfo config) {
        // The entity is passed on as is, with no null check or validation here.
        jobActivityDataSourcePersistenceManager.save(config);
    }

    @Override
    public void remove(ProcessFlowActivityInfo config) {
        // Deletion is delegated the same way, with no existence check first.
        jobActivityDataSourcePersistenceManager.delete(config);
    }
}
