package com.pb.spectrum.platform.server.config.core.metadata.graph;

import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.Transitions.RelationshipTransition;

/**
 * Keeps the transitions that impact analysis and lineage walks follow through the metadata graph,
 * at the tail or head of a walk, included or excluded, for all walks or for those of given labels.
 */
public interface MetadataGraphManager {

    /**
     * With no labels the transition applies to every walk. Unregistering must give the same
     * inclusion and labels as registering.
     */
    void registerTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void registerHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    /**
     * Lineage transitions are kept apart from impact-analysis ones, so each kind is registered on
     * its own.
     */
    void registerTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void registerHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);
}
