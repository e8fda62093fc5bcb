/*
 * Adds one Stage error when the descriptor provider has no metadata for the stage's name, and
 * otherwise returns empty results. Unlike UnconnectedStageRule, it reports the missing stage in
 * its return value and does not throw.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.stage.StageDescriptorProvider;

public class UndeployedStageRule implements ValidationRule {
    private StageDescriptorProvider stageDescriptorProvider;

    public UndeployedStageRule(StageDescriptorProvider stageDescriptorProvider) {
        this.stageDescriptorProvider = stageDescriptorProvider;
    }

    public ValidationResults validate(Object obj) {
        assert (obj instanceof DataflowStageDefinition);
        ValidationResults results = new ValidationResults();

        DataflowStageDefinition stage = (DataflowStageDefinition) obj;

        StageMetadata stageMetadata = stageDescriptorProvider.getStage(stage.getStageName());
        // A null result from the provider is the only signal that the stage is not deployed.
        if (stageMetadata == null) {
            String msg = "Stage " + stage.getStageName() + " is not deployed";
            // The stage name, not its label, is used as the item name and message parameter, with
            // the dataflow label as context.
            results.addError(ValidationErrorType.Stage,stage.getStageName(), stage.getDataflowLabel(), msg, "pb.validations.flowdesignervalidations.dataflow.undeployedstagerule.stageNotDeployed",ValidationUtil.createMap(stage.getStageName()));
        }

        return results;
    }
}
