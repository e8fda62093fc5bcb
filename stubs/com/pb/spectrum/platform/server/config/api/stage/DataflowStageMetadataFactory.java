// Stand-in for the host's maker of the stage that an exposed Subflow or Service dataflow becomes: named
// after the dataflow, pointing at its version, a palette item, a service for a Service flow. The same
// definition always gives the same stage.
package com.pb.spectrum.platform.server.config.api.stage;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

import java.util.List;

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
        stage.setStageInterface(new StageInterface(List.of(), List.of()));
        return stage;
    }
}
