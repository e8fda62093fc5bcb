package com.pb.spectrum.platform.server.config.core.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

/**
 * A stage was registered; updated when it was registered with its labels checked (an expose or
 * re-expose), not at start-up or install.
 */
public class StageDescriptorRegisteredEvent extends StageDescriptorEvent {
    /**
     * Set once by the constructor. It is true only for an expose or re-expose.
     */
    private final boolean updated;

    public StageDescriptorRegisteredEvent(StageMetadata stageMetadata, boolean updated) {
        super(stageMetadata);
        this.updated = updated;
    }

    public boolean isUpdated() {
        return updated;
    }
}
