// Stand-in for the host's maker of the stage that an exposed Subflow or Service dataflow becomes: named
// after the dataflow, pointing at its version, a palette item, a service for a Service flow. The same
// definition always gives the same stage, with the flow's interface and web-service exposures.
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.ArrayList;

public final class DataflowStageMetadataFactory {
    private DataflowStageMetadataFactory() {
    }

    public static StageMetadata make(DataflowVersionDefinition dataflow) {
        StageMetadata stage = new StageMetadata();
        stage.setName(dataflow.getName());
        stage.setDataflow(dataflow.getName());
        stage.setDataflowId(dataflow.getId());
        stage.setService(dataflow.getType() == DataflowType.Service);
        stage.setPaletteItem(true);
        stage.setStageInterface(dataflow.getStageInterface());
        stage.setServiceExposures(new ArrayList<>(dataflow.getServiceExposures()));
        return stage;
    }
}
