/*
 * Checks one activity definition of a process flow against the metadata that the configuration
 * manager holds for its name and type, comparing only the counts of inputs and outputs. The
 * manager is injected through the setter and looked up on every call to validate. Each direction
 * whose interface is not marked dynamic is checked on its own, so one activity can yield zero, one
 * or two errors.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterface;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowConfigurationManager;

/**
 * Verifies that an activity's inputs and outputs match the activity metadata. Doesn't do anything for dynamically loading
 * inputs and outputs.
 *
 *
 */
public class ActivityLocationsRule implements ValidationRule {

    /**
     * Must be set before validate runs, because validate calls it with no null check.
     */
    private ProcessFlowConfigurationManager processFlowConfigurationManager;

    public void setProcessFlowConfigurationManager(ProcessFlowConfigurationManager processFlowConfigurationManager) {
        this.processFlowConfigurationManager = processFlowConfigurationManager;
    }

    @Override
    public ValidationResults validate(final Object obj) {
        // Enforced only when assertions are enabled; otherwise a wrong type fails at the cast
        // below with a ClassCastException.
        assert (obj instanceof ProcessFlowActivityDefinition);

        ValidationResults results = new ValidationResults();

        ProcessFlowActivityDefinition activity = (ProcessFlowActivityDefinition) obj;
        ActivityMetadata metadata = processFlowConfigurationManager.getActivity(activity.getActivityName(), activity.getType());
        // When no metadata is found for the name and type, no error is added here and the results
        // come back empty.
        if (metadata != null) {
            ActivityInterface activityInterface = metadata.getActivityInterface();

            if (!activityInterface.isDynamicInputs()) {
                // Only the count is compared, not the names or types of the locations: two inputs
                // against three in the metadata gives an error, while two against two passes even
                // if they differ.
                if (activity.getInputs().length != activityInterface.getInputs().size()) {
                    results.addError(ValidationErrorType.Activity, activity.getLabel(),
                            "Number of inputs doesn't match metadata for " + activity.getLabel(),
                            "pb.validations.flowdesignervalidations.processflow.activitylocationsrule.inputCountsMismatch",
                            ValidationUtil.createMap(activity.getLabel()));
                }
            }

            // Checked independently of the input check, so both mismatches can be reported for the
            // same activity.
            if (!activityInterface.isDynamicOutputs()) {
                if (activity.getOutputs().length != activityInterface.getOutputs().size()) {
                    results.addError(ValidationErrorType.Activity, activity.getLabel(),
                            "Number of outputs doesn't match metadata for " + activity.getLabel(),
                            "pb.validations.flowdesignervalidations.processflow.activitylocationsrule.outputCountsMismatch",
                            ValidationUtil.createMap(activity.getLabel()));
                }
            }
        }

        return results;
    }
}
