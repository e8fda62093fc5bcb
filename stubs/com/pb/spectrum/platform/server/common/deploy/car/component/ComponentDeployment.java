// Stand-in for the host's reading of a CAR component file: the stages it specifies.
package com.pb.spectrum.platform.server.common.deploy.car.component;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;

import java.util.List;

public record ComponentDeployment(List<StageSpecification> getStageSpecifications) {

    /** A stage of the component and the tables of the CAR schema it reads. */
    public record StageSpecification(StageMetadata getMetadata, List<String> getTablenames) {
    }
}
