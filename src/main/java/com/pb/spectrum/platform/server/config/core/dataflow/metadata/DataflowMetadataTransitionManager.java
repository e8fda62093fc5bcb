package com.pb.spectrum.platform.server.config.core.dataflow.metadata;

import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.Transitions;
import com.pb.spectrum.platform.server.config.core.metadata.AbstractMetadataTransitionManager;

/**
 * Registers the graph transitions that impact analysis and lineage follow through dataflow
 * metadata. Each register method has an unregister counterpart that must pass the same path,
 * inclusion and extra labels, or the matching registration is left behind.
 */
public class DataflowMetadataTransitionManager extends AbstractMetadataTransitionManager {

    /*
         * The following constants represent the labels of entities that exist within the database
         */
    public static final String DATAFLOW_VERSION_LABEL = "platform_DataflowVersion";
    /**
     * Public so other code can refer to the dataflow and dataflow version labels; the remaining
     * labels stay private to these transitions.
     */
    public static final String DATAFLOW_LABEL = "platform_Dataflow";
    /**
     * Label strings must match the entity labels stored in the database exactly; a mismatch leaves
     * the transition silently unmatched rather than failing.
     */
    private static final String DATAFLOW_STAGE_LABEL = "platform_DataflowStage";
    private static final String DATAFLOW_REPORT_LABEL = "platform_DataflowReport";
    private static final String REPORT_TEMPLATE_LABEL = "platform_ReportTemplate";
    private static final String STAGE_LABEL = "platform_Stage";

    /*
         * The following constants represent the labels of relationships that exist within the database
         */
    private static final String STAGE_TYPE = "stageType";
    /**
     * Lineage walks from a dataflow stage back to stages over this relationship, while impact
     * analysis walks forward over STAGE_TYPE, so the two traversals use different edges.
     */
    private static final String STAGE_TYPE_DATAFLOW = "stageTypeDataflow";
    private static final String REPORT_TYPE = "reportType";
    private static final String DATAFLOW_STAGE = "dataflowStage";
    /**
     * Activities are reached only from impact analysis; lineage registers no transition to them.
     */
    private static final String ACTIVITY_LABEL = "platform_Activity";
    private static final String DATAFLOW_ACTIVITY = "dataflowActivity";

    /**
     * Name under which this manager's transitions are grouped by the base class.
     */
    @Override
    protected String getName() {
        return "Dataflow";
    }

    /**
     * Dataflows and versions are linked both by "currentSaved" and "exposed", so each direction is
     * registered for both edges. The two Exclude paths then drop the version reached by going up
     * one edge and down the other, for example version A, its dataflow over currentSaved, then
     * version B over exposed. The trailing labels passed with each Exclude limit where that
     * exclusion applies. The stage type path is the only one registered as a head transition
     * rather than a tail transition.
     */
    @Override
    protected void registerImpactAnalysisTransitions() {
        //Given a dataflow, we can obtain its dataflow version(s)
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(DATAFLOW_LABEL)
                .outgoing("currentSaved").label(DATAFLOW_VERSION_LABEL), Inclusion.Include);

        //Given a dataflow, we can obtain its dataflow version(s) via the 'exposed' transition
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(DATAFLOW_LABEL)
                .outgoing("exposed").label(DATAFLOW_VERSION_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain its dataflow
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("currentSaved").label(DATAFLOW_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain its dataflow via the 'exposed' transition
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("exposed").label(DATAFLOW_LABEL), Inclusion.Include);

        //Given a dataflow version, exclude all dataflow versions that were obtained by the combination of the dataflow (retrieved using the current saved relationship) and accessing the 'exposed' edge of the dataflow version
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("currentSaved").label(DATAFLOW_LABEL)
                .outgoing("exposed").label(DATAFLOW_VERSION_LABEL), Inclusion.Exclude, DATAFLOW_VERSION_LABEL, DATAFLOW_LABEL, REPORT_TEMPLATE_LABEL);

        //Given a dataflow version, exclude all dataflow versions that were obtained by the combination of the dataflow (retrieved using the exposed relationship) and accessing the 'current saved' edge of the dataflow version
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("exposed").label(DATAFLOW_LABEL)
                .outgoing("currentSaved").label(DATAFLOW_VERSION_LABEL), Inclusion.Exclude, DATAFLOW_VERSION_LABEL, DATAFLOW_LABEL, REPORT_TEMPLATE_LABEL);

        //Given a dataflow version, we can obtain its stage(s)
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .outgoing(DATAFLOW_STAGE).label(STAGE_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain the dataflow stage types of its stage(s)
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .outgoing(DATAFLOW_STAGE).label(STAGE_LABEL).outgoing(STAGE_TYPE).label(DATAFLOW_STAGE_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain its activity(ies)
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .outgoing(DATAFLOW_ACTIVITY).label(ACTIVITY_LABEL), Inclusion.Include);

        //Given a stage type (which is a dataflow stage), we can obtain its stage(s)
        metadataPersisterProvider.registerHeadImpactAnalysisTransition(Transitions.label(STAGE_LABEL)
                .outgoing(STAGE_TYPE).label(DATAFLOW_STAGE_LABEL), Inclusion.Include);

        //Given a report template, we can obtain its report(s)
        metadataPersisterProvider.registerTailImpactAnalysisTransition(Transitions.label(REPORT_TEMPLATE_LABEL)
                .outgoing(REPORT_TYPE).label(DATAFLOW_REPORT_LABEL), Inclusion.Include);
    }

    /**
     * Mirrors the impact analysis set for dataflows and versions, but the Exclude paths carry
     * stage labels instead of report template labels. Stages are reached upward from a dataflow
     * stage and from a stage to its owning version, which is the reverse of impact analysis.
     */
    @Override
    protected void registerLineageTransitions() {
        //Given a dataflow, we can obtain its dataflow version(s)
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(DATAFLOW_LABEL)
                .outgoing("currentSaved").label(DATAFLOW_VERSION_LABEL), Inclusion.Include);

        //Given a dataflow, we can obtain its dataflow version(s) via the 'exposed' transition
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(DATAFLOW_LABEL)
                .outgoing("exposed").label(DATAFLOW_VERSION_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain its dataflow
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("currentSaved").label(DATAFLOW_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain its dataflow via the 'exposed' transition
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("exposed").label(DATAFLOW_LABEL), Inclusion.Include);

        //Given a dataflow version, exclude all dataflow versions that were obtained by the combination of the dataflow (retrieved using the current saved relationship) and accessing the 'exposed' edge of the dataflow version
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("currentSaved").label(DATAFLOW_LABEL)
                .outgoing("exposed").label(DATAFLOW_VERSION_LABEL), Inclusion.Exclude, DATAFLOW_LABEL, STAGE_LABEL, DATAFLOW_VERSION_LABEL);

        //Given a dataflow version, exclude all dataflow versions that were obtained by the combination of the dataflow (retrieved using the exposed relationship) and accessing the 'current saved' edge of the dataflow version
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("exposed").label(DATAFLOW_LABEL)
                .outgoing("currentSaved").label(DATAFLOW_VERSION_LABEL), Inclusion.Exclude, DATAFLOW_LABEL, STAGE_LABEL, DATAFLOW_VERSION_LABEL);

        //Given a stage type (which is a dataflow stage), we can obtain its stage(s)
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(DATAFLOW_STAGE_LABEL)
                .incoming(STAGE_TYPE_DATAFLOW).label(STAGE_LABEL), Inclusion.Include);

        //Given a stage, we can obtain its dataflow version
        metadataPersisterProvider.registerTailLineageTransition(Transitions.label(STAGE_LABEL)
                .incoming(DATAFLOW_STAGE).label(DATAFLOW_VERSION_LABEL), Inclusion.Include);


    }

    /**
     * Must stay in step with registerImpactAnalysisTransitions: the same paths, inclusion values,
     * extra labels, and head or tail kind, so each call removes exactly what was registered.
     */
    @Override
    protected void unregisterImpactAnalysisTransitions() {
        //Given a dataflow, we can obtain its dataflow version(s)
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(DATAFLOW_LABEL)
                .outgoing("currentSaved").label(DATAFLOW_VERSION_LABEL), Inclusion.Include);

        //Given a dataflow, we can obtain its dataflow version(s) via the 'exposed' transition
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(DATAFLOW_LABEL)
                .outgoing("exposed").label(DATAFLOW_VERSION_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain its dataflow
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("currentSaved").label(DATAFLOW_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain its dataflow via the 'exposed' transition
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("exposed").label(DATAFLOW_LABEL), Inclusion.Include);

        //Given a dataflow version, exclude all dataflow versions that were obtained by the combination of the dataflow (retrieved using the current saved relationship) and accessing the 'exposed' edge of the dataflow version
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("currentSaved").label(DATAFLOW_LABEL)
                .outgoing("exposed").label(DATAFLOW_VERSION_LABEL), Inclusion.Exclude, DATAFLOW_VERSION_LABEL, DATAFLOW_LABEL, REPORT_TEMPLATE_LABEL);

        //Given a dataflow version, exclude all dataflow versions that were obtained by the combination of the dataflow (retrieved using the exposed relationship) and accessing the 'current saved' edge of the dataflow version
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("exposed").label(DATAFLOW_LABEL)
                .outgoing("currentSaved").label(DATAFLOW_VERSION_LABEL), Inclusion.Exclude, DATAFLOW_VERSION_LABEL, DATAFLOW_LABEL, REPORT_TEMPLATE_LABEL);

        //Given a dataflow version, we can obtain its stage(s)
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .outgoing(DATAFLOW_STAGE).label(STAGE_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain the dataflow stage types of its stage(s)
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .outgoing(DATAFLOW_STAGE).label(STAGE_LABEL).outgoing(STAGE_TYPE).label(DATAFLOW_STAGE_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain its activity(ies)
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .outgoing(DATAFLOW_ACTIVITY).label(ACTIVITY_LABEL), Inclusion.Include);

        //Given a stage type (which is a dataflow stage), we can obtain its stage(s)
        metadataPersisterProvider.unregisterHeadImpactAnalysisTransition(Transitions.label(STAGE_LABEL)
                .outgoing(STAGE_TYPE).label(DATAFLOW_STAGE_LABEL), Inclusion.Include);

        //Given a report template, we can obtain its report(s)
        metadataPersisterProvider.unregisterTailImpactAnalysisTransition(Transitions.label(REPORT_TEMPLATE_LABEL)
                .outgoing(REPORT_TYPE).label(DATAFLOW_REPORT_LABEL), Inclusion.Include);
    }

    /**
     * Must stay in step with registerLineageTransitions; any path added there needs the identical
     * call here.
     */
    @Override
    protected void unregisterLineageTransitions() {

        //Given a dataflow, we can obtain its dataflow version(s)
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(DATAFLOW_LABEL)
                .outgoing("currentSaved").label(DATAFLOW_VERSION_LABEL), Inclusion.Include);

        //Given a dataflow, we can obtain its dataflow version(s) via the 'exposed' transition
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(DATAFLOW_LABEL)
                .outgoing("exposed").label(DATAFLOW_VERSION_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain its dataflow
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("currentSaved").label(DATAFLOW_LABEL), Inclusion.Include);

        //Given a dataflow version, we can obtain its dataflow via the 'exposed' transition
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("exposed").label(DATAFLOW_LABEL), Inclusion.Include);

        //Given a dataflow version, exclude all dataflow versions that were obtained by the combination of the dataflow (retrieved using the current saved relationship) and accessing the 'exposed' edge of the dataflow version
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("currentSaved").label(DATAFLOW_LABEL)
                .outgoing("exposed").label(DATAFLOW_VERSION_LABEL), Inclusion.Exclude, DATAFLOW_LABEL, STAGE_LABEL, DATAFLOW_VERSION_LABEL);

        //Given a dataflow version, exclude all dataflow versions that were obtained by the combination of the dataflow (retrieved using the exposed relationship) and accessing the 'current saved' edge of the dataflow version
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(DATAFLOW_VERSION_LABEL)
                .incoming("exposed").label(DATAFLOW_LABEL)
                .outgoing("currentSaved").label(DATAFLOW_VERSION_LABEL), Inclusion.Exclude, DATAFLOW_LABEL, STAGE_LABEL, DATAFLOW_VERSION_LABEL);

        //Given a stage type (which is a dataflow stage), we can obtain its stage(s)
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(DATAFLOW_STAGE_LABEL)
                .incoming(STAGE_TYPE_DATAFLOW).label(STAGE_LABEL), Inclusion.Include);

        //Given a stage, we can obtain its dataflow version
        metadataPersisterProvider.unregisterTailLineageTransition(Transitions.label(STAGE_LABEL)
                .incoming(DATAFLOW_STAGE).label(DATAFLOW_VERSION_LABEL), Inclusion.Include);

    }
}
