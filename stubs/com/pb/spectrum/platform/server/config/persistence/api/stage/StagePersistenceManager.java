// Stand-in for the host's stage store: the stage types by name, and which dataflow version each
// dataflow-made stage is linked to.
package com.pb.spectrum.platform.server.config.persistence.api.stage;

import com.pb.spectrum.platform.server.config.api.stage.StageTypeDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StagePersistenceManager {
    private final Map<String, StageTypeDefinition> stageTypes = new ConcurrentHashMap<>();
    private final Map<String, String> dataflowVersions = new ConcurrentHashMap<>();

    public void save(StageTypeDefinition stageType) {
        stageTypes.put(stageType.getName(), stageType);
    }

    public StageTypeDefinition getStageType(String name) {
        return stageTypes.get(name);
    }

    public void addRelationshipStageDataflowVersion(String stageName, String dataflowVersionId) {
        dataflowVersions.put(stageName, dataflowVersionId);
    }

    public void removeRelationshipStageDataflowVersion(String stageName) {
        dataflowVersions.remove(stageName);
    }

    public String getDataflowVersionId(String stageName) {
        return dataflowVersions.get(stageName);
    }
}
