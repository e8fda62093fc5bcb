/*
 * Validates a dataflow stage's settings: looks up the stage metadata by stage name and passes it,
 * with the stage name, label, settings and dataflow label, to the settings validator, then returns
 * a fresh result holding whatever the validator reported.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl.validation;

import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageSettingsValidator;

/**
 * Validates the settings of a dataflow stage against the stage's metadata.
 */
public class StageSettingsRule implements ValidationRule {
    private StageConfigurationManager stageConfigurationManager;
    private StageSettingsValidator settingsValidator;

    public StageSettingsRule(StageConfigurationManager stageConfigurationManager, StageSettingsValidator settingsValidator) {
        this.stageConfigurationManager = stageConfigurationManager;
        this.settingsValidator = settingsValidator;
    }

    public ValidationResults validate(Object obj) {
        // Only checked when assertions are enabled; otherwise a wrong argument type fails on the
        // cast below.
        assert obj instanceof DataflowStageDefinition;
        DataflowStageDefinition stageDef = (DataflowStageDefinition) obj;
        ValidationResults results = new ValidationResults();
        StageMetadata stageMetadata = stageConfigurationManager.getStage(stageDef.getStageName());

        ValidationResults stageResults = settingsValidator.validateStageSettings(stageMetadata, stageDef.getStageName(), stageDef.getLabel(), stageDef.getSettings(), stageDef.getDataflowLabel());
        // A null result from the validator counts as no errors, so validate always returns a
        // non-null result.
        if(stageResults != null) {
        	results.mergeResults(stageResults);
        }

        return results;
    }
}
