/*
 * Checks that both ends of every transition in a flow version point at activities that belong to
 * that same flow. It first indexes the flow's activities by id, then tests each transition's from
 * end and to end separately, so one transition can add up to two errors.
 */
package com.pb.spectrum.platform.server.config.core.processflow.impl.validation;

import com.pb.spectrum.platform.server.common.validation.ValidationErrorType;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.common.validation.ValidationRule;
import com.pb.spectrum.platform.server.common.validation.ValidationUtil;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowTransitionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Verifies that transitions refer to the correct activities.
 *
 *
 */
public class TransitionEndpointRule implements ValidationRule {

    @Override
    public ValidationResults validate(final Object obj) {
        assert (obj instanceof ProcessFlowVersionDefinition);

        ValidationResults results = new ValidationResults();

        ProcessFlowVersionDefinition flow = (ProcessFlowVersionDefinition) obj;

        // build map of activities
        List<ProcessFlowActivityDefinition> activities = flow.getActivities();
        // Keyed by activity id; if two activities share an id, the later one in the list replaces
        // the earlier one in the map.
        Map<String, ProcessFlowActivityDefinition> activityMap = new HashMap<String, ProcessFlowActivityDefinition>();
        for (ProcessFlowActivityDefinition activity : activities) {
            activityMap.put(activity.getActivityId(), activity);
        }

        // check whether each transition's endpoints match an activity
        List<ProcessFlowTransitionDefinition> transitions = flow.getTransitions();
        for (ProcessFlowTransitionDefinition transition : transitions) {
            // Built once per transition and shared by every error that transition raises, carrying
            // its label for the localized message.
            Map<String, String> params = ValidationUtil.createMap(transition.getLabel());

            // A missing endpoint is reported as unspecified, and the else branch is skipped so the
            // id lookup never runs on null.
            if (transition.getFromActivity() == null) {
                results.addError(ValidationErrorType.Transition, transition.getLabel(), "Transition " + transition.getLabel()
                        + " has no 'from activity' specified",
                        "pb.validations.flowdesignervalidations.processflow.transitionendpointrule.noFromActivityInTransition",
                        params);
            } else if (transition.getFromActivity() != activityMap.get(transition.getFromActivity().getActivityId())) {
                // The test above compares references, not ids: the endpoint must be the very
                // object stored in the map under its id. An instance with a matching id that is
                // not that object, or an id absent from the flow, where the map returns null, both
                // land here.
                results.addError(
                        ValidationErrorType.Transition,
                        transition.getLabel(),
                        "Transition " + transition.getLabel() + " 'from activity' does not exist in the process flow",
                        "pb.validations.flowdesignervalidations.processflow.transitionendpointrule.noFromActivityInProcessflow",
                        params);
            }
            // Checked whether or not the from end failed, so a transition missing both ends gives
            // two errors.
            if (transition.getToActivity() == null) {
                results.addError(ValidationErrorType.Transition, transition.getLabel(), "Transition " + transition.getLabel()
                        + " has no 'to activity' specified",
                        "pb.validations.flowdesignervalidations.processflow.transitionendpointrule.noToActivityInTransition",
                        params);
            } else if (transition.getToActivity() != activityMap.get(transition.getToActivity().getActivityId())) {
                // Same reference test as for the from end, applied to the to activity.
                results.addError(ValidationErrorType.Transition, transition.getLabel(), "Transition " + transition.getLabel()
                        + " 'to activity' does not exist in the process flow",
                        "pb.validations.flowdesignervalidations.processflow.transitionendpointrule.noToActivityInProcessflow",
                        params);
            }
        }
        // Transitions whose ends both resolve add nothing, so a fully consistent flow returns
        // empty results.
        return results;
    }
}
