// Stand-in for the host's summary of an exposed entity: the entity and its exposed version.
package com.pb.spectrum.platform.server.config.api.exposure;

import java.io.Serializable;

public class ExposedEntityDescriptor implements Serializable {
    private final String entityId;
    private final String versionId;

    public ExposedEntityDescriptor(String entityId, String versionId) {
        this.entityId = entityId;
        this.versionId = versionId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getVersionId() {
        return versionId;
    }

    /** Whether a version of the entity is exposed. */
    public boolean isExposed() {
        return versionId != null;
    }
}
