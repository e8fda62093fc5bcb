// Stand-in for the host's artifacts a runtime node reports once it has created a resource: its
// version, expiration and stages.
package com.pb.spectrum.platform.server.config.api.resource;

import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.util.List;

public record ProductResourceArtifacts(VersionInfo getVersionInfo, ExpirationInfo getExpirationInfo,
        List<StageMetadata> getStageMetadatas) {
}
