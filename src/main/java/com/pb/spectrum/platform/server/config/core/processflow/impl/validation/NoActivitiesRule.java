/*
 * Reports a single process-flow error when a flow version defines no activities, treating a null
 * list and an empty list alike.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import java.util.Collections;

/**
 * This rule checks whether a process flow has activities defined within it.
 *
 *
 */
public class NoActivitiesRule implements ValidationRule {

    @Override
    public ValidationResults validate(final Object obj) {

        // Checked only with assertions enabled; a wrong type otherwise fails at the cast.
        assert (obj instanceof ProcessFlowVersionDefinition);

        ValidationResults results = new ValidationResults();

        // if instance doesn't yet exist, don't do anything
        ProcessFlowVersionDefinition flow = (ProcessFlowVersionDefinition) obj;
        // With assertions enabled a null argument already fails the assert above, so this branch
        // matters only when they are off, where null yields empty results.
        if (flow != null) {
            if (flow.getActivities() == null || flow.getActivities().size() == 0) {
                // The label and parameter map are empty because the error concerns the whole flow
                // rather than one named element.
                results.addError(ValidationErrorType.Processflow, "",
                        "No activities have been added",
                        "pb.validations.flowdesignervalidations.processflow.noactivitiesrule.noActivitiesAdded",
                        Collections.<String, String>emptyMap());
            }
        }

        return results;
    }
}
