/*
 * Declares the paths that metadata impact-analysis and lineage traversals follow around process
 * flows, process flow versions, activities and the dataflow versions they reference. Each path is
 * built with the Transitions builder. It starts from a node label, then lists incoming or outgoing
 * edge names, each followed by the label of the node reached. The path is then registered on the
 * inherited metadataPersisterProvider as Include or Exclude, optionally with trailing label
 * arguments. The register and unregister methods form matched pairs: each unregister call repeats
 * a register call with identical arguments, so any path added or changed must be edited in both
 * places.
 */
package com.pb.spectrum.platform.server.config.core.processflow.metadata;

import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.Transitions;
import com.pb.spectrum.platform.server.config.core.metadata.AbstractMetadataTransitionManager;

/**
 * Handles registering transitions for process flows for the metadata subsystem in the
 * metamodel.
 */
public class ProcessFlowMetadataTransitionManager extends AbstractMetadataTransitionManager {

    /**
     * Node labels in the metadata graph. These constants, and the platform_ProcessFlow,
     * platform_Dataflow and platform_DataflowVersion literals used inline, must be spelled exactly
     * as the labels the paths are meant to reach.
     */
    private static final String ACTIVITY_LABEL = "platform_Activity";
    private static final String PROCESS_FLOW_VERSION_LABEL = "platform_ProcessFlowVersion";
    private static final String PROCESS_FLOW_ACTIVITY_LABEL = "platform_ProcessFlowActivity";

    /**
     * Edge names used in the paths. In the patterns below, the inline currentSaved and exposed
     * edges each lead from a flow node to a version node.
     */
    private static final String ACTIVITY_TYPE = "activityType";
    private static final String ACTIVITY_TYPE_DATAFLOW = "activityTypeDataflow";
    private static final String DATAFLOW_ACTIVITY = "dataflowActivity";


    /**
     * Human-readable name of this group of transitions, supplied to the base class through this
     * hook.
     */
    @Override
    protected String getName() {
        return "Process Flow";
    }


    /**
     * Registers nine impact-analysis paths. The first four let a traversal step between a process
     * flow and a version of it over either the currentSaved or the exposed edge, in each
     * direction.
     */
    @Override
    protected void registerImpactAnalysisTransitions() {
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label("platform_ProcessFlow")
                .outgoing("currentSaved").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Include);
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                .incoming("currentSaved").label("platform_ProcessFlow"), Inclusion.Include);

        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label("platform_ProcessFlow")
                .outgoing("exposed").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Include);
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                .incoming("exposed").label("platform_ProcessFlow"), Inclusion.Include);

        // These two Exclude paths are the chains formed by combining the Include hops above. Each
        // goes from a version back to its flow over one edge, then forward to a version over the
        // other edge, for example from the currentSaved version to the exposed one. Each carries
        // the process flow version label as its trailing argument.
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                        .incoming("currentSaved").label("platform_ProcessFlow")
                        .outgoing("exposed").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Exclude,
                PROCESS_FLOW_VERSION_LABEL);
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                        .incoming("exposed").label("platform_ProcessFlow")
                        .outgoing("currentSaved").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Exclude,
                PROCESS_FLOW_VERSION_LABEL);

        // The same cross-version chain for dataflows, registered here only in the
        // exposed-then-currentSaved direction and with the activity label as its trailing
        // argument.
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label("platform_DataflowVersion")
                        .incoming("exposed").label("platform_Dataflow")
                        .outgoing("currentSaved").label("platform_DataflowVersion"), Inclusion.Exclude,
                ACTIVITY_LABEL);

        // The activity-to-process-flow-activity hop over activityType is registered twice. Here it
        // is Include with no trailing labels, and in the next call it is Exclude with the process
        // flow and process flow version labels. Each registration has its own matching unregister
        // call.
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(ACTIVITY_LABEL)
                .outgoing(ACTIVITY_TYPE).label(PROCESS_FLOW_ACTIVITY_LABEL), Inclusion.Include);

        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(ACTIVITY_LABEL)
                .outgoing(ACTIVITY_TYPE).label(PROCESS_FLOW_ACTIVITY_LABEL), Inclusion.Exclude,
                "platform_ProcessFlow", PROCESS_FLOW_VERSION_LABEL);
    }

    /**
     * Registers ten lineage paths. The first six repeat the flow-to-version Include hops and the
     * version-to-version Exclude chains from the impact-analysis set, but go through the lineage
     * registration method.
     */
    @Override
    protected void registerLineageTransitions() {
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label("platform_ProcessFlow")
                .outgoing("currentSaved").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Include);
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                .incoming("currentSaved").label("platform_ProcessFlow"), Inclusion.Include);

        metadataPersisterProvider.registerTailLineageTransition(Transitions.label("platform_ProcessFlow")
                .outgoing("exposed").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Include);
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                .incoming("exposed").label("platform_ProcessFlow"), Inclusion.Include);

        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                        .incoming("currentSaved").label("platform_ProcessFlow")
                        .outgoing("exposed").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Exclude,
                PROCESS_FLOW_VERSION_LABEL);
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                        .incoming("exposed").label("platform_ProcessFlow")
                        .outgoing("currentSaved").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Exclude,
                PROCESS_FLOW_VERSION_LABEL);


        // These two hops chain together. The first goes from a process flow activity to the
        // activity that points at it over activityTypeDataflow. The second goes from that activity
        // to the dataflow version that points at it over dataflowActivity. Both carry the process
        // flow, activity and process flow version labels as trailing arguments.
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(PROCESS_FLOW_ACTIVITY_LABEL)
                        .incoming(ACTIVITY_TYPE_DATAFLOW).label(ACTIVITY_LABEL), Inclusion.Include, "platform_ProcessFlow",
                ACTIVITY_LABEL, PROCESS_FLOW_VERSION_LABEL);
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(ACTIVITY_LABEL)
                        .incoming(DATAFLOW_ACTIVITY).label("platform_DataflowVersion"), Inclusion.Include, "platform_ProcessFlow",
                ACTIVITY_LABEL, PROCESS_FLOW_VERSION_LABEL);
        // Once a dataflow version is reached, both cross-version chains through its dataflow are
        // marked Exclude. Both chains carry the same three trailing labels as the hops that lead
        // to that version.
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label("platform_DataflowVersion")
                        .incoming("currentSaved").label("platform_Dataflow")
                        .outgoing("exposed").label("platform_DataflowVersion"), Inclusion.Exclude,
                "platform_ProcessFlow",
                ACTIVITY_LABEL, PROCESS_FLOW_VERSION_LABEL);
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label("platform_DataflowVersion")
                        .incoming("exposed").label("platform_Dataflow")
                        .outgoing("currentSaved").label("platform_DataflowVersion"), Inclusion.Exclude,
                "platform_ProcessFlow",
                ACTIVITY_LABEL, PROCESS_FLOW_VERSION_LABEL);

    }

    /**
     * Undoes registerImpactAnalysisTransitions call for call, in the same order and with the same
     * builders, Inclusion values and trailing labels.
     */
    @Override
    protected void unregisterImpactAnalysisTransitions() {
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label("platform_ProcessFlow")
                .outgoing("currentSaved").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Include);
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                .incoming("currentSaved").label("platform_ProcessFlow"), Inclusion.Include);

        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label("platform_ProcessFlow")
                .outgoing("exposed").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Include);
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                .incoming("exposed").label("platform_ProcessFlow"), Inclusion.Include);

        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                        .incoming("currentSaved").label("platform_ProcessFlow")
                        .outgoing("exposed").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Exclude,
                PROCESS_FLOW_VERSION_LABEL);
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                        .incoming("exposed").label("platform_ProcessFlow")
                        .outgoing("currentSaved").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Exclude,
                PROCESS_FLOW_VERSION_LABEL);

        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label("platform_DataflowVersion")
                        .incoming("exposed").label("platform_Dataflow")
                        .outgoing("currentSaved").label("platform_DataflowVersion"), Inclusion.Exclude,
                ACTIVITY_LABEL);

        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(ACTIVITY_LABEL)
                .outgoing(ACTIVITY_TYPE).label(PROCESS_FLOW_ACTIVITY_LABEL), Inclusion.Include);

        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(ACTIVITY_LABEL)
                .outgoing(ACTIVITY_TYPE).label(PROCESS_FLOW_ACTIVITY_LABEL), Inclusion.Exclude,
                "platform_ProcessFlow", PROCESS_FLOW_VERSION_LABEL);

    }

    /**
     * Undoes registerLineageTransitions call for call with identical arguments, so keep the two
     * lists in step when editing either one.
     */
    @Override
    protected void unregisterLineageTransitions() {
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label("platform_ProcessFlow")
                .outgoing("currentSaved").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Include);
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                .incoming("currentSaved").label("platform_ProcessFlow"), Inclusion.Include);

        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label("platform_ProcessFlow")
                .outgoing("exposed").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Include);
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                .incoming("exposed").label("platform_ProcessFlow"), Inclusion.Include);

        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                        .incoming("currentSaved").label("platform_ProcessFlow")
                        .outgoing("exposed").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Exclude,
                PROCESS_FLOW_VERSION_LABEL);
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(PROCESS_FLOW_VERSION_LABEL)
                        .incoming("exposed").label("platform_ProcessFlow")
                        .outgoing("currentSaved").label(PROCESS_FLOW_VERSION_LABEL), Inclusion.Exclude,
                PROCESS_FLOW_VERSION_LABEL);


        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(PROCESS_FLOW_ACTIVITY_LABEL)
                        .incoming(ACTIVITY_TYPE_DATAFLOW).label(ACTIVITY_LABEL), Inclusion.Include, "platform_ProcessFlow",
                ACTIVITY_LABEL, PROCESS_FLOW_VERSION_LABEL);
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(ACTIVITY_LABEL)
                        .incoming(DATAFLOW_ACTIVITY).label("platform_DataflowVersion"), Inclusion.Include, "platform_ProcessFlow",
                ACTIVITY_LABEL, PROCESS_FLOW_VERSION_LABEL);
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label("platform_DataflowVersion")
                        .incoming("currentSaved").label("platform_Dataflow")
                        .outgoing("exposed").label("platform_DataflowVersion"), Inclusion.Exclude,
                "platform_ProcessFlow",
                ACTIVITY_LABEL, PROCESS_FLOW_VERSION_LABEL);
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label("platform_DataflowVersion")
                        .incoming("exposed").label("platform_Dataflow")
                        .outgoing("currentSaved").label("platform_DataflowVersion"), Inclusion.Exclude,
                "platform_ProcessFlow",
                ACTIVITY_LABEL, PROCESS_FLOW_VERSION_LABEL);

    }
}
