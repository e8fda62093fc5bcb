/*
 * Base of the stage registered and unregistered events: each carries the metadata of the one stage
 * it concerns, set once at construction.
 */
package com.pb.spectrum.platform.server.config.core.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.Event;

/**
 * A change to the stage registry, about one stage.
 */
public abstract class StageDescriptorEvent extends Event {
    private final StageMetadata stageMetadata;

    protected StageDescriptorEvent(StageMetadata stageMetadata) {
        super(false);
        this.stageMetadata = stageMetadata;
    }

    public StageMetadata getStageMetadata() {
        return stageMetadata;
    }
}
