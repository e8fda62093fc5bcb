package com.pb.spectrum.platform.server.config.core.processflow.metadata;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityTypeInfo;
import com.pb.spectrum.platform.server.config.persistence.api.processflow.ActivityTypeMetadataPersistenceManager;

/**
 * Metadata persister for handling saving and deletions of activity type metadata
 * in the metamodel.
 */
@EntityMetadataPersister(entityClass = ActivityTypeInfo.class)
public class ActivityTypeMetadataPersister implements MetadataPersister<ActivityTypeInfo> {
    /**
     * Injected through the setter and never null-checked, so persist or remove called before the
     * setter runs throws a NullPointerException.
     */
    private ActivityTypeMetadataPersistenceManager activityTypeMetadataPersistenceManager;

    /**
     * Set the activity type metadata persistence manager
     * @param activityTypeMetadataPersistenceManager The manager to set
     */
    public void setActivityTypeMetadataPersistenceManager(ActivityTypeMetadataPersistenceManager activityTypeMetadataPersistenceManager) {
        this.activityTypeMetadataPersistenceManager = activityTypeMetadataPersistenceManager;
    }


    @Override
    public void persist(ActivityTypeInfo entity) {
        activityTypeMetadataPersistenceManager.persist(entity);
    }

    @Override
    public void remove(ActivityTypeInfo entity) {
        // Removal maps to the manager's delete method, whereas the process flow version persister
        // calls remove on its manager.
        activityTypeMetadataPersistenceManager.delete(entity);
    }
}
