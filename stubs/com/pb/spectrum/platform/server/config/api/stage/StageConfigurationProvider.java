// Stand-in for the host's stage registry API.
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.util.Collection;

public interface StageConfigurationProvider {
    Collection<StageMetadata> getStages();

    void registerStage(StageMetadata stageMetadata, boolean checkLabels);

    void unregisterResourceStage(StageMetadata stageMetadata, boolean deleteLabels);
}
