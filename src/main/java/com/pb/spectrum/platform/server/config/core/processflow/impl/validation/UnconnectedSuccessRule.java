/*
 * Reports each activity named "success" that no transition in the flow version points to. It
 * collects the success activities into a set, removes every transition's target from that set, and
 * turns whatever remains into one activity error apiece. Only incoming transitions count; a
 * transition leaving a success activity does not connect it.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowTransitionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Verifies that each success activity of a process flow has a transition leading to it.
 *
 *
 */
public class UnconnectedSuccessRule implements ValidationRule {

    @Override
    public ValidationResults validate(final Object obj) {

        assert (obj instanceof ProcessFlowVersionDefinition);
        ValidationResults results = new ValidationResults();

        // if instance doesn't yet exist, don't do anything
        ProcessFlowVersionDefinition flow = (ProcessFlowVersionDefinition) obj;
        if (flow != null) {
            // get collection of all success activities
            Set<ProcessFlowActivityDefinition> successActivities = getSuccessActivities(flow);

            // remove activities that have transitions leading to them
            for (ProcessFlowTransitionDefinition transition : flow.getTransitions()) {
                // Removal matches by the activity definition's equals and hashCode; a transition
                // whose target is null or is not a success activity removes nothing.
                successActivities.remove(transition.getToActivity());
            }
            // if any success activities are left, they are unconnected
            if (successActivities.size() > 0) {
                // Errors follow the set's iteration order, which need not match the order of the
                // activities in the flow.
                addErrors(results, successActivities);
            }
        }
        return results;
    }

    private void addErrors(ValidationResults results, Set<ProcessFlowActivityDefinition> successActivities) {
        // for each unconnected success activity, add a ValidationResult
        for (ProcessFlowActivityDefinition activity : successActivities) {
            // The label serves both as the element name and as the message parameter.
            results.addError(ValidationErrorType.Activity, activity.getLabel(),
                    "Activity [" + activity.getLabel() + "] cannot be unconnected.",
                    "pb.validations.flowdesignervalidations.processflow.unconnectedsuccessrule.unconnectedActivity",
                    ValidationUtil.createMap(activity.getLabel()));
        }
    }

    private Set<ProcessFlowActivityDefinition> getSuccessActivities(ProcessFlowVersionDefinition flow) {
        // Activities that are equal to one another collapse into one entry, so each can produce at
        // most one error.
        Set<ProcessFlowActivityDefinition> successActivities = new HashSet<ProcessFlowActivityDefinition>();
        Iterator<ProcessFlowActivityDefinition> activityIter = flow.getActivities().iterator();
        while (activityIter.hasNext()) {
            ProcessFlowActivityDefinition activity = activityIter.next();
            // Same exact, case-sensitive name test as the flow-level success check; activities
            // with other names never enter the set.
            if ("success".equals(activity.getActivityName())) {
                successActivities.add(activity);
            }
        }
        return successActivities;
    }
}
