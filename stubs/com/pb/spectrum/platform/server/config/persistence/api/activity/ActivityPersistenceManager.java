// Stand-in for the host's activity store: the activity types by name, and which dataflow version each
// job activity runs.
package com.pb.spectrum.platform.server.config.persistence.api.activity;

import com.pb.spectrum.platform.server.config.api.activity.ActivityTypeDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityPersistenceManager {
    private final Map<String, ActivityTypeDefinition> activityTypes = new ConcurrentHashMap<>();
    private final Map<String, String> dataflowVersions = new ConcurrentHashMap<>();

    public void save(ActivityTypeDefinition activityType) {
        activityTypes.put(activityType.getName(), activityType);
    }

    public void delete(String name) {
        activityTypes.remove(name);
        dataflowVersions.remove(name);
    }

    public ActivityTypeDefinition getActivityType(String name) {
        return activityTypes.get(name);
    }

    public void addRelationshipActivityDataflowVersion(String activityName, String dataflowVersionId) {
        dataflowVersions.put(activityName, dataflowVersionId);
    }

    public void removeRelationshipActivityDataflowVersion(String activityName) {
        dataflowVersions.remove(activityName);
    }

    public String getDataflowVersionId(String activityName) {
        return dataflowVersions.get(activityName);
    }
}
