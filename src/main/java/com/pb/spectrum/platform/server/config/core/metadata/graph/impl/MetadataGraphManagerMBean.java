/*
 * Lets a JMX client change and inspect the transition rules held by a MetadataGraphManagerImpl.
 * Each rule targets the head or tail side of either impact analysis or lineage. Every operation
 * takes three strings: a transition path, an inclusion name and a comma-separated label list. It
 * turns them into a Transitions.RelationshipTransition, an Inclusion constant and a label array,
 * then passes them to the matching register or unregister method of the manager. The attributes
 * return the manager's own sets and maps directly, so each read shows the manager's state at that
 * moment. The manager must be set before any operation or attribute is used.
 */
package com.pb.spectrum.platform.server.config.core.metadata.graph.impl;

import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.Transitions;

import java.util.Map;
import java.util.Set;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=MetadataGraphManager", description = "Metadata Graph Manager")
public class MetadataGraphManagerMBean {

    /**
     * Every operation and attribute dereferences this, so it stays null and each call throws
     * NullPointerException until the setter has run.
     */
    private MetadataGraphManagerImpl metadataGraphManager;

    /**
     * Used for wiring; it has to run before a JMX client invokes any operation or reads any
     * attribute.
     */
    public void setMetadataGraphManager(MetadataGraphManagerImpl metadataGraphManager) {
        this.metadataGraphManager = metadataGraphManager;
    }

    @ManagedOperation(description = "Register tail Impact Analysis transition")
    @ManagedOperationParameters({
        // The transition text must follow the label-[type]->label form that parseTransition
        // accepts; these descriptions are what JMX consoles show next to the input fields.
        @ManagedOperationParameter(name = "transition", description = "Transition (i.e.: platform_Dataflow-[stage]->platform_Stage)"),
        @ManagedOperationParameter(name = "inclusion", description = "Whether to include transitions (Include or Exclude)"),
        @ManagedOperationParameter(name = "labels", description = "Comma separated list of labels (i.e.: platform_Dataflow,platform_DataflowVersion)")
    })
    public void registerTailImpactAnalysisTransition(String transition, String inclusion, String labels) {
        // A null or empty list gives an empty array; otherwise
        // "platform_Dataflow,platform_DataflowVersion" gives two labels, and since nothing is
        // trimmed, "a, b" gives "a" and " b".
        String[] labelArray = labels==null || labels.isEmpty() ? new String[0] : labels.split(",");
        // Parsing happens before the manager call, so a malformed transition throws
        // IllegalArgumentException before the manager is touched.
        Transitions.RelationshipTransition relationshipTransition = parseTransition(transition);
        // Inclusion.valueOf runs while the arguments are evaluated, before the manager method;
        // text that names no Inclusion constant, such as "include" instead of "Include", fails
        // there, and null fails too.
        metadataGraphManager.registerTailImpactAnalysisTransition(relationshipTransition, Inclusion.valueOf(inclusion), labelArray);
    }

    @ManagedOperation(description = "Register head Impact Analysis transition")
    @ManagedOperationParameters({
    	@ManagedOperationParameter(name = "transition", description = "Transition (i.e.: platform_Dataflow-[stage]->platform_Stage)"),
        @ManagedOperationParameter(name = "inclusion", description = "Whether to include transitions (Include or Exclude)"),
        @ManagedOperationParameter(name = "labels", description = "Comma separated list of labels (i.e.: platform_Dataflow,platform_DataflowVersion)")
    })
    public void registerHeadImpactAnalysisTransition(String transition, String inclusion, String labels) {
        // Input handling matches the tail variant; only the manager method differs.
        String[] labelArray = labels==null || labels.isEmpty() ? new String[0] : labels.split(",");
        Transitions.RelationshipTransition relationshipTransition = parseTransition(transition);
        metadataGraphManager.registerHeadImpactAnalysisTransition(relationshipTransition, Inclusion.valueOf(inclusion), labelArray);
    }

    /**
     * Unregistering takes the same three inputs as registering and parses them the same way, so
     * the same text must be supplied.
     */
    @ManagedOperation(description = "Unregister tail Impact Analysis transition")
    @ManagedOperationParameters({
    	@ManagedOperationParameter(name = "transition", description = "Transition (i.e.: platform_Dataflow-[stage]->platform_Stage)"),
        @ManagedOperationParameter(name = "inclusion", description = "Whether to include transitions (Include or Exclude)"),
        @ManagedOperationParameter(name = "labels", description = "Comma separated list of labels (i.e.: platform_Dataflow,platform_DataflowVersion)")
    })
    public void unregisterTailImpactAnalysisTransition(String transition, String inclusion, String labels) {
        // Null or empty labels give an empty array, as in the register operations.
        String[] labelArray = labels==null || labels.isEmpty() ? new String[0] : labels.split(",");
        Transitions.RelationshipTransition relationshipTransition = parseTransition(transition);
        // The parsed transition, constant and labels go to the manager's tail impact analysis
        // removal.
        metadataGraphManager.unregisterTailImpactAnalysisTransition(relationshipTransition, Inclusion.valueOf(inclusion), labelArray);
    }

    @ManagedOperation(description = "Unregister head Impact Analysis transition")
    @ManagedOperationParameters({
    	@ManagedOperationParameter(name = "transition", description = "Transition (i.e.: platform_Dataflow-[stage]->platform_Stage)"),
        @ManagedOperationParameter(name = "inclusion", description = "Whether to include transitions (Include or Exclude)"),
        @ManagedOperationParameter(name = "labels", description = "Comma separated list of labels (i.e.: platform_Dataflow,platform_DataflowVersion)")
    })
    public void unregisterHeadImpactAnalysisTransition(String transition, String inclusion, String labels) {
        // Same label split as above; nothing is trimmed.
        String[] labelArray = labels==null || labels.isEmpty() ? new String[0] : labels.split(",");
        Transitions.RelationshipTransition relationshipTransition = parseTransition(transition);
        // Same parsing as the head register operation; only the manager call differs.
        metadataGraphManager.unregisterHeadImpactAnalysisTransition(relationshipTransition, Inclusion.valueOf(inclusion), labelArray);
    }

    @ManagedOperation(description = "Register tail Lineage transition")
    @ManagedOperationParameters({
    	@ManagedOperationParameter(name = "transition", description = "Transition (i.e.: platform_Dataflow-[stage]->platform_Stage)"),
        @ManagedOperationParameter(name = "inclusion", description = "Whether to include transitions (Include or Exclude)"),
        @ManagedOperationParameter(name = "labels", description = "Comma separated list of labels (i.e.: platform_Dataflow,platform_DataflowVersion)")
    })
    public void registerTailLineageTransition(String transition, String inclusion, String labels) {
        // Same label handling as the impact analysis operations.
        String[] labelArray = labels==null || labels.isEmpty() ? new String[0] : labels.split(",");
        Transitions.RelationshipTransition relationshipTransition = parseTransition(transition);
        // Lineage rules are passed to their own manager method, apart from the impact analysis
        // ones.
        metadataGraphManager.registerTailLineageTransition(relationshipTransition, Inclusion.valueOf(inclusion), labelArray);
    }

    @ManagedOperation(description = "Register head Lineage transition")
    @ManagedOperationParameters({
    	@ManagedOperationParameter(name = "transition", description = "Transition (i.e.: platform_Dataflow-[stage]->platform_Stage)"),
        @ManagedOperationParameter(name = "inclusion", description = "Whether to include transitions (Include or Exclude)"),
        @ManagedOperationParameter(name = "labels", description = "Comma separated list of labels (i.e.: platform_Dataflow,platform_DataflowVersion)")
    })
    public void registerHeadLineageTransition(String transition, String inclusion, String labels) {
        String[] labelArray = labels==null || labels.isEmpty() ? new String[0] : labels.split(",");
        Transitions.RelationshipTransition relationshipTransition = parseTransition(transition);
        // A bad inclusion name fails here before the manager is called.
        metadataGraphManager.registerHeadLineageTransition(relationshipTransition, Inclusion.valueOf(inclusion), labelArray);
    }

    @ManagedOperation(description = "Unregister tail Lineage transition")
    @ManagedOperationParameters({
    	@ManagedOperationParameter(name = "transition", description = "Transition (i.e.: platform_Dataflow-[stage]->platform_Stage)"),
        @ManagedOperationParameter(name = "inclusion", description = "Whether to include transitions (Include or Exclude)"),
        @ManagedOperationParameter(name = "labels", description = "Comma separated list of labels (i.e.: platform_Dataflow,platform_DataflowVersion)")
    })
    public void unregisterTailLineageTransition(String transition, String inclusion, String labels) {
        String[] labelArray = labels==null || labels.isEmpty() ? new String[0] : labels.split(",");
        Transitions.RelationshipTransition relationshipTransition = parseTransition(transition);
        // Mirrors registerTailLineageTransition with the same inputs.
        metadataGraphManager.unregisterTailLineageTransition(relationshipTransition, Inclusion.valueOf(inclusion), labelArray);
    }

    @ManagedOperation(description = "Unregister head Lineage transition")
    @ManagedOperationParameters({
    	@ManagedOperationParameter(name = "transition", description = "Transition (i.e.: platform_Dataflow-[stage]->platform_Stage)"),
        @ManagedOperationParameter(name = "inclusion", description = "Whether to include transitions (Include or Exclude)"),
        @ManagedOperationParameter(name = "labels", description = "Comma separated list of labels (i.e.: platform_Dataflow,platform_DataflowVersion)")
    })
    public void unregisterHeadLineageTransition(String transition, String inclusion, String labels) {
        String[] labelArray = labels==null || labels.isEmpty() ? new String[0] : labels.split(",");
        Transitions.RelationshipTransition relationshipTransition = parseTransition(transition);
        // Mirrors registerHeadLineageTransition with the same inputs.
        metadataGraphManager.unregisterHeadLineageTransition(relationshipTransition, Inclusion.valueOf(inclusion), labelArray);
    }

    @ManagedAttribute
    public Set<String> getTailIncludeLineageTransitions() {
        // The manager's field is returned directly, not copied here, so the attribute shows
        // registrations and removals as soon as they happen.
        return metadataGraphManager.tailIncludeLineageTransitions;
    }

    @ManagedAttribute
    public Set<String> getTailIncludeImpactAnalysisTransitions() {
        return metadataGraphManager.tailIncludeImpactAnalysisTransitions;
    }

    @ManagedAttribute
    public Set<String> getTailExcludeLineageTransitions() {
        return metadataGraphManager.tailExcludeLineageTransitions;
    }

    @ManagedAttribute
    public Set<String> getTailExcludeImpactAnalysisTransitions() {
        return metadataGraphManager.tailExcludeImpactAnalysisTransitions;
    }

    /**
     * The map-valued attributes pair each of the four set attributes with a Map<String,
     * Set<String>> field on the manager, returned the same way.
     */
    @ManagedAttribute
    public Map<String, Set<String>> getTailIncludeLineageLabelTransitions() {
        return metadataGraphManager.tailIncludeLineageLabelTransitions;
    }

    @ManagedAttribute
    public Map<String, Set<String>> getTailIncludeImpactAnalysisLabelTransitions() {
        return metadataGraphManager.tailIncludeImpactAnalysisLabelTransitions;
    }

    @ManagedAttribute
    public Map<String, Set<String>> getTailExcludeLineageLabelTransitions() {
        return metadataGraphManager.tailExcludeLineageLabelTransitions;
    }

    @ManagedAttribute
    public Map<String, Set<String>> getTailExcludeImpactAnalysisLabelTransitions() {
        return metadataGraphManager.tailExcludeImpactAnalysisLabelTransitions;
    }

    /**
     * Head attributes follow the same include/exclude and lineage/impact analysis split as the
     * tail ones.
     */
    @ManagedAttribute
    public Set<String> getHeadIncludeLineageTransitions() {
        return metadataGraphManager.headIncludeLineageTransitions;
    }

    @ManagedAttribute
    public Set<String> getHeadIncludeImpactAnalysisTransitions() {
        return metadataGraphManager.headIncludeImpactAnalysisTransitions;
    }

    @ManagedAttribute
    public Set<String> getHeadExcludeLineageTransitions() {
        return metadataGraphManager.headExcludeLineageTransitions;
    }

    @ManagedAttribute
    public Set<String> getHeadExcludeImpactAnalysisTransitions() {
        return metadataGraphManager.headExcludeImpactAnalysisTransitions;
    }

    @ManagedAttribute
    public Map<String, Set<String>> getHeadIncludeLineageLabelTransitions() {
        return metadataGraphManager.headIncludeLineageLabelTransitions;
    }

    @ManagedAttribute
    public Map<String, Set<String>> getHeadIncludeImpactAnalysisLabelTransitions() {
        return metadataGraphManager.headIncludeImpactAnalysisLabelTransitions;
    }

    @ManagedAttribute
    public Map<String, Set<String>> getHeadExcludeLineageLabelTransitions() {
        return metadataGraphManager.headExcludeLineageLabelTransitions;
    }

    @ManagedAttribute
    public Map<String, Set<String>> getHeadExcludeImpactAnalysisLabelTransitions() {
        // This is the last of the sixteen attributes, one for each head/tail, include/exclude,
        // lineage/impact analysis and plain/label combination.
        return metadataGraphManager.headExcludeImpactAnalysisLabelTransitions;
    }

    /**
     * Builds a chain of relationship steps from text such as "A-[r1]->B<-[r2]-C": it starts at
     * label A, then adds each step as an outgoing or incoming relationship followed by its target
     * label.
     */
    private Transitions.RelationshipTransition parseTransition(String transition) {
        // The split alternates labels and relationship types:
        // "platform_Dataflow-[stage]->platform_Stage" becomes ["platform_Dataflow", "stage",
        // ">platform_Stage"], and "A<-[r]-B" becomes ["A<", "r", "B"].
        String[] parts = transition.split("-\\[|\\]-");
        // A valid path has an odd part count of at least three (label, type, label, ...); "A-[r]-"
        // loses its trailing empty part in split, leaves two parts and is rejected.
        if (parts.length >= 3 && parts.length % 2 != 0) {
            String initialPart = strip(parts[0]);
            Transitions.RelationshipTransition relationshipTransition = Transitions.label(initialPart);
            // Each pass reads one type at i+1 and its target label at i+2; for five parts, i takes
            // the values 0 and 2.
            for (int i = 0; i < parts.length - 2; i+=2) {
                // Direction comes only from a leading ">" on the next label; any other segment,
                // including one with no arrow at all, is added as incoming.
                boolean outgoing = parts[i+2].startsWith(">");
                if (outgoing) {
                    // Only labels are stripped; the relationship type between the brackets is
                    // passed on exactly as written.
                    relationshipTransition = relationshipTransition.outgoing(parts[i+1]).label(strip(parts[i+2]));
                }
                else {
                    // For "A<-[r]-B", the "<" has already been removed from A, and B has no
                    // leading ">", so r is added as incoming to B.
                    relationshipTransition = relationshipTransition.incoming(parts[i+1]).label(strip(parts[i+2]));
                }
            }
            return relationshipTransition;
        }
        // This is reached when the count check fails, such as "A" with no brackets (one part) or
        // an even number of parts.
        throw new IllegalArgumentException("Invalid transition. Must have at least one full relationship and follow this pattern: fromLabel-[relationshipType]->toLabel: " + transition);
    }

    /**
     * Removes at most one leading ">" and one trailing "<", so ">B<" becomes "B" and a bare label
     * is returned unchanged.
     */
    private String strip(String value) {
        if (value.startsWith(">")) {
            value = value.substring(1, value.length());
        }
        if (value.endsWith("<")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
