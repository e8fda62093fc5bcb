// Stand-in for the host's registration of a stage with the runtime: the stage and how it is run.
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

public class StageRegistration {
    private final StageMetadata metadata;
    private final DataflowStageRegistrationConfiguration configuration;

    public StageRegistration(StageMetadata metadata, DataflowStageRegistrationConfiguration configuration) {
        this.metadata = metadata;
        this.configuration = configuration;
    }

    public StageMetadata getMetadata() {
        return metadata;
    }
}
