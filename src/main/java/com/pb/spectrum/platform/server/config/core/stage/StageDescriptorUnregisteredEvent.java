package com.pb.spectrum.platform.server.config.core.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

/**
 * A stage was unregistered; deleted when the stage is gone for good, not just unexposed.
 */
public class StageDescriptorUnregisteredEvent extends StageDescriptorEvent {
    /**
     * False when the stage is only unexposed rather than gone for good.
     */
    private final boolean deleted;

    public StageDescriptorUnregisteredEvent(StageMetadata stageMetadata, boolean deleted) {
        super(stageMetadata);
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
