// Stand-in for the host's look-ups across dataflows and process flows: the flow a version belongs to,
// and a flow's current saved version.
package com.pb.spectrum.platform.server.config.persistence.api.flow;

import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.List;
import java.util.Objects;

public class FlowPersistenceManager {
    private List<FlowStore<?>> flowStores;

    public void setFlowStores(List<FlowStore<?>> flowStores) {
        this.flowStores = flowStores;
    }

    public String getNameFromId(String versionId) {
        return flowStores.stream().map(s -> s.loadVersion(versionId)).filter(Objects::nonNull).map(Version::getEntityId).findFirst().orElse(null);
    }

    public String getCurrentSavedId(String name) {
        return flowStores.stream().map(s -> s.findCurrentSavedVersionId(name)).filter(Objects::nonNull).findFirst().orElse(null);
    }
}
