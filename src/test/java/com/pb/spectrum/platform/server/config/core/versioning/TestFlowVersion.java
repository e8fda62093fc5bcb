package com.pb.spectrum.platform.server.config.core.versioning;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

/** A flow version as the tests commit it. */
public class TestFlowVersion extends Version {
    /**
     * The entity id is passed again as the constructor's third argument.
     */
    public TestFlowVersion(String entityId, EntityType entityType) {
        super(entityId, entityType, entityId);
    }
}
