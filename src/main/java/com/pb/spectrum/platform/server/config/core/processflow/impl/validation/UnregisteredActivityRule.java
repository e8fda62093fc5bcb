/*
 * Reports an activity error when the configuration manager has no metadata for an activity's name
 * and type, using the same getActivity lookup as the input and output count check.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowConfigurationManager;

/**
 * Verifies that an activity is registered with the process flow configuration manager.
 *
 *
 */
public class UnregisteredActivityRule implements ValidationRule {

    /**
     * Must be injected before validate runs; validate uses it without a null check.
     */
    private ProcessFlowConfigurationManager processFlowConfigurationManager;

    public void setProcessFlowConfigurationManager(ProcessFlowConfigurationManager processFlowConfigurationManager) {
        this.processFlowConfigurationManager = processFlowConfigurationManager;
    }

    @Override
    public ValidationResults validate(final Object obj) {

        assert (obj instanceof ProcessFlowActivityDefinition);

        ValidationResults results = new ValidationResults();

        ProcessFlowActivityDefinition activity = (ProcessFlowActivityDefinition) obj;
        // The lookup keys on both name and type, so a known name paired with a different type
        // still counts as unregistered.
        ActivityMetadata reg = processFlowConfigurationManager.getActivity(activity.getActivityName(), activity.getType());
        if (reg == null) {
            // The label slot and message parameter carry the activity name rather than its label,
            // so the message identifies the missing registration.
            results.addError(ValidationErrorType.Activity, activity.getActivityName(),
                    "Activity " + activity.getActivityName() + " is not available",
                    "pb.validations.flowdesignervalidations.processflow.unregisteredactivityrule.unavailableActivity",
                    ValidationUtil.createMap(activity.getActivityName()));
        }

        return results;
    }

}
