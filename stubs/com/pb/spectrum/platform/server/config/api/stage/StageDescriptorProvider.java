// Stand-in for the host's look-up of deployed stages by name.
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

public interface StageDescriptorProvider {
    /** The stage, or null when none of that name is registered. */
    StageMetadata getStage(String name);
}
