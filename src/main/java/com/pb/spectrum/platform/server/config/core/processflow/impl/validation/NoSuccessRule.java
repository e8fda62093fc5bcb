/*
 * Reports one process-flow error when no activity in a flow version is named exactly "success".
 * The scan stops at the first match, so the count is only ever zero or one and serves as a found
 * flag.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import java.util.Collections;
import java.util.List;

/**
 * This rule checks whether a process flow has a success activity defined within it.
 *
 *
 */
public class NoSuccessRule implements ValidationRule {

    @Override
    public ValidationResults validate(final Object obj) {

        assert (obj instanceof ProcessFlowVersionDefinition);

        ValidationResults results = new ValidationResults();

        // if instance doesn't yet exist, don't do anything
        ProcessFlowVersionDefinition flow = (ProcessFlowVersionDefinition) obj;
        // With assertions on, a null argument fails the assert first; with them off, null gives
        // empty results.
        if (flow != null) {
            List<ProcessFlowActivityDefinition> activities = flow.getActivities();
            int numSuccesses = 0;
            // The numSuccesses == 0 condition ends the loop at the first match; with activities A,
            // success, B it stops after index 1.
            for (int x = 0; x < activities.size() && numSuccesses == 0; x++) {
                // The test is case-sensitive and uses the activity name, not its label or id;
                // calling equals on the literal means a null name simply does not match.
                if ("success".equals(activities.get(x).getActivityName())) {
                    numSuccesses++;
                }
            }
            if (numSuccesses == 0) {
                results.addError(ValidationErrorType.Processflow, "",
                        "Process flow does not contain a success activity",
                        "pb.validations.flowdesignervalidations.processflow.nosuccessrule.noSuccessActivityAdded",
                        Collections.<String, String>emptyMap());
            }
        }

        return results;
    }
}
