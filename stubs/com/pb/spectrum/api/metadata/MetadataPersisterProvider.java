// Stand-in for the host's metadata persister provider: the persisters of an entity class and name,
// and the impact-analysis and lineage transitions of the metadata graph.
package com.pb.spectrum.api.metadata;

import com.pb.spectrum.api.metadata.Transitions.RelationshipTransition;

import java.util.List;

public interface MetadataPersisterProvider {
    <T> List<MetadataPersister<T>> getMetadataPersisters(Class<T> entityClass, String entityName);

    void registerTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void registerHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void registerTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void registerHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);

    void unregisterHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels);
}
