/*
 * Tests how annotated metadata persisters are registered, looked up and removed. The transitions
 * they declare must reach the metadata graph manager bean. Each persister names its entity class
 * and, optionally, an entity name, and lookups combine named and wildcard entries. Declared
 * transitions go by default to both tail include lists, with the lineage copy reversed. The empty
 * classes are only entity markers, and the abstract base makes every persister a no-op.
 */
package com.pb.spectrum.platform.server.config.core.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataTransition;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.metadata.graph.impl.MetadataGraphManagerMBean;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PlatformMetadataConfigurationManagerTest {
    private final PlatformMetadataConfigurationManager manager = ServerContext.bean("platformMetadataConfigurationManager", PlatformMetadataConfigurationManager.class);
    private final MetadataGraphManagerMBean graph = ServerContext.bean("metadataGraphManagerMBean", MetadataGraphManagerMBean.class);

    static class Flow {
    }

    static class Job {
    }

    static class Reversed {
    }

    abstract static class Persister<T> implements MetadataPersister<T> {
        @Override
        public void persist(T entity) {
        }

        @Override
        public void remove(T entity) {
        }
    }

    /**
     * This transition declares no kind or position, so it is filed under both impact analysis and
     * lineage at the tail, with inclusion Include.
     */
    @EntityMetadataPersister(entityClass = Flow.class, transitions = @MetadataTransition(transition = "pmt_A-[r]->pmt_B"))
    static class FlowPersister extends Persister<Flow> {
    }

    /**
     * These two persisters show lookup by name. One is bound to the name "job", and the other
     * gives no name and so matches any name.
     */
    @EntityMetadataPersister(entityClass = Job.class, entityName = "job")
    static class NamedJobPersister extends Persister<Job> {
    }

    @EntityMetadataPersister(entityClass = Job.class)
    static class AnyJobPersister extends Persister<Job> {
    }

    /**
     * These transitions cover a reversed arrow, a path of several hops, a head-only lineage entry
     * and an impact analysis exclusion keyed by labels.
     */
    @EntityMetadataPersister(entityClass = Reversed.class, transitions = {
            @MetadataTransition(transition = "pmt_C<-[in]-pmt_D"),
            @MetadataTransition(transition = "pmt_E-[r]->pmt_F-[s]->pmt_G"),
            @MetadataTransition(transition = "pmt_H-[x]->pmt_I", type = MetadataTransition.Type.Lineage, position = MetadataTransition.Position.Head),
            @MetadataTransition(transition = "pmt_J-[y]->pmt_K", type = MetadataTransition.Type.ImpactAnalysis,
                    inclusion = Inclusion.Exclude, labels = {"pmt_L1", "pmt_L2"})})
    static class ReversedPersister extends Persister<Reversed> {
    }

    /**
     * This class has no EntityMetadataPersister annotation, so registering it must fail.
     */
    static class Unannotated extends Persister<Flow> {
    }

    @Test
    void aPersisterIsFoundByClassAndItsTransitionReachesTheGraphBothWays() {
        FlowPersister persister = new FlowPersister();
        manager.registerMetadataPersister(persister);
        // A persister with no entity name is returned for whatever name the lookup gives.
        assertEquals(List.of(persister), manager.getMetadataPersisters(Flow.class, "any name"));
        assertTrue(graph.getTailIncludeImpactAnalysisTransitions().contains("pmt_A-[r]->pmt_B"));
        // The lineage copy is the path read backwards: pmt_A-[r]->pmt_B becomes pmt_B<-[r]-pmt_A.
        assertTrue(graph.getTailIncludeLineageTransitions().contains("pmt_B<-[r]-pmt_A"));

        // Unregistering with "*" removes the persister together with both copies of its
        // transition.
        manager.unregisterMetadataPersister(Flow.class, "*");
        assertTrue(manager.getMetadataPersisters(Flow.class, "any name").isEmpty());
        assertFalse(graph.getTailIncludeImpactAnalysisTransitions().contains("pmt_A-[r]->pmt_B"));
        assertFalse(graph.getTailIncludeLineageTransitions().contains("pmt_B<-[r]-pmt_A"));

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> manager.registerMetadataPersister(new Unannotated()));
        assertEquals("Metadata persister must have EntityMetadataPersister annotation", e.getMessage());
    }

    @Test
    void aNamedLookupAlsoReturnsTheWildcardPersisters() {
        NamedJobPersister named = new NamedJobPersister();
        AnyJobPersister any = new AnyJobPersister();
        manager.registerMetadataPersister(named);
        manager.registerMetadataPersister(any);
        // A lookup by name returns the named persister first and then the wildcard one. Any other
        // name, and "*" itself, returns only the wildcard.
        assertEquals(List.of(named, any), manager.getMetadataPersisters(Job.class, "job"));
        assertEquals(List.of(any), manager.getMetadataPersisters(Job.class, "other"));
        assertEquals(List.of(any), manager.getMetadataPersisters(Job.class, "*"));

        // Removing by name leaves the wildcard persister in place. The final call clears it so
        // other tests start without it.
        manager.unregisterMetadataPersister(Job.class, "job");
        assertEquals(List.of(any), manager.getMetadataPersisters(Job.class, "job"));
        manager.unregisterMetadataPersister(Job.class, "*");
    }

    @Test
    void lineageGetsEachHopReversedAndSingleKindsGoWhereTheyAreDeclared() {
        manager.registerMetadataPersister(new ReversedPersister());
        // These sets are read once and checked again after unregistering at the end, so the test
        // relies on the getters returning the sets that later change.
        Set<String> impact = graph.getTailIncludeImpactAnalysisTransitions();
        Set<String> lineage = graph.getTailIncludeLineageTransitions();
        assertTrue(impact.contains("pmt_C<-[in]-pmt_D"));
        // Reversing turns each hop around: pmt_C<-[in]-pmt_D becomes pmt_D-[in]->pmt_C.
        assertTrue(lineage.contains("pmt_D-[in]->pmt_C"));
        assertTrue(impact.contains("pmt_E-[r]->pmt_F-[s]->pmt_G"));
        // With several hops, both the order of the labels and the direction of each hop are
        // reversed.
        assertTrue(lineage.contains("pmt_G<-[s]-pmt_F<-[r]-pmt_E"));
        // When a kind and position are given, the transition goes to that single list and not to
        // the other kind.
        assertTrue(graph.getHeadIncludeLineageTransitions().contains("pmt_H-[x]->pmt_I"));
        assertFalse(graph.getHeadIncludeImpactAnalysisTransitions().contains("pmt_H-[x]->pmt_I"));
        // Exclude with labels files the path under each label in the tail impact analysis
        // exclusion map, and there is no lineage copy.
        assertEquals(Set.of("pmt_J-[y]->pmt_K"), graph.getTailExcludeImpactAnalysisLabelTransitions().get("pmt_L2"));
        assertFalse(graph.getTailExcludeLineageLabelTransitions().containsKey("pmt_L1"));

        manager.unregisterMetadataPersister(Reversed.class, "*");
        assertFalse(lineage.contains("pmt_D-[in]->pmt_C"));
        assertFalse(lineage.contains("pmt_G<-[s]-pmt_F<-[r]-pmt_E"));
        // Unregistering also removes the label keys that the persister added.
        assertFalse(graph.getTailExcludeImpactAnalysisLabelTransitions().containsKey("pmt_L1"));
    }
}
