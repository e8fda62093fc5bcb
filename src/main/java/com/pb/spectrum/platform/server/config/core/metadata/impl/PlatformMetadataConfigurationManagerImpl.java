/*
 * Keeps a registry of metadata persisters, keyed by entity class and then entity name. It also
 * turns the relationship transitions declared on each persister's EntityMetadataPersister
 * annotation into registrations on the MetadataGraphManager. Registering a persister files it
 * under its annotation's class and name, then registers each declared transition. Unregistering
 * drops every persister under one class and name and unregisters their transitions. Transition
 * text such as "A-[R]->B" is parsed into a RelationshipTransition chain; "Both" transitions go to
 * impact analysis as written and to lineage reversed.
 */
package com.pb.spectrum.platform.server.config.core.metadata.impl;

import com.pb.spectrum.api.metadata.EntityMetadataPersister;
import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.MetadataTransition;
import com.pb.spectrum.api.metadata.Transitions.RelationshipTransition;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.graph.MetadataGraphManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.pb.spectrum.api.metadata.Transitions.label;

public class PlatformMetadataConfigurationManagerImpl implements PlatformMetadataConfigurationManager {

    public static final String[] EMPTY = new String[0];

    /**
     * Set through setMetadataGraphManager; every impact-analysis and lineage method dereferences
     * it, so it must be set before any persister that declares transitions is registered.
     */
    private MetadataGraphManager metadataGraphManager;

    /**
     * The outer and inner maps are synchronized and the lists copy on write, so lookups may run
     * alongside registration under the same class.
     */
    private final Map<Class<?>, Map<String, List<MetadataPersister<?>>>> metadataPersisters = Collections.synchronizedMap(new HashMap<>());

    public void setMetadataGraphManager(final MetadataGraphManager metadataGraphManager) {
        this.metadataGraphManager = metadataGraphManager;
    }

    @Override
    public <T> List<MetadataPersister<T>> getMetadataPersisters(final Class<T> entityClass, final String entityName) {
        // A fresh list is built on each call, so callers can change it without touching the
        // registry.
        final List<MetadataPersister<T>> persisters = new ArrayList<>();
        final Map<String, List<MetadataPersister<?>>> namedPersisters = metadataPersisters.get(entityClass);
        // Exact-name persisters come first, then wildcard ones: with "Table" -> [p1] and "*" ->
        // [p2], asking for "Table" gives [p1, p2].
        if (namedPersisters != null) {
            // An unknown name reads as an empty list and leaves the inner map unchanged.
            namedPersisters.getOrDefault(entityName, Collections.emptyList()).forEach((p) -> {
                persisters.add((MetadataPersister<T>) p);
            });
            // When the name asked for is "*" itself, the wildcard list is read once above, so its
            // persisters are not listed twice.
            if (!"*".equals(entityName)) {
                namedPersisters.getOrDefault("*", Collections.emptyList()).forEach((p) -> {
                    persisters.add((MetadataPersister<T>) p);
                });
            }
        }
        return persisters;
    }

    public void registerMetadataPersister(final MetadataPersister metadataPersister) {
        // The annotation is looked up on the persister's runtime class, and its entityClass and
        // entityName choose where the persister is filed.
        final EntityMetadataPersister entityMetadataPersister = metadataPersister.getClass().getAnnotation(EntityMetadataPersister.class);
        if (entityMetadataPersister == null) {
            throw new IllegalArgumentException("Metadata persister must have EntityMetadataPersister annotation");
        } else {
            final Class<?> entityClass = entityMetadataPersister.entityClass();
            final String entityName = entityMetadataPersister.entityName();
            // computeIfAbsent on a synchronized map runs under that map's lock, so concurrent
            // registrations for the same class and name end up sharing one inner map and one list.
            final Map<String, List<MetadataPersister<?>>> namedPersisters = metadataPersisters.computeIfAbsent(entityClass, k -> Collections.synchronizedMap(new HashMap<>()));
            final List<MetadataPersister<?>> persisters = namedPersisters.computeIfAbsent(entityName, k -> new CopyOnWriteArrayList<>());
            // Duplicates are not filtered: registering the same persister twice lists it twice and
            // registers its transitions twice.
            persisters.add(metadataPersister);
            // Transitions are registered only after the persister is listed; a malformed
            // transition string throws here, after the persister and any earlier transitions are
            // already in place.
            final MetadataTransition[] transitions = entityMetadataPersister.transitions();
            for (MetadataTransition transition : transitions) {
                registerTransition(transition);
            }
        }
    }

    /**
     * Removes the whole list under this class and name, not one persister; an unknown class or
     * name does nothing, and the class entry stays even after its last name is removed.
     */
    public void unregisterMetadataPersister(final Class<?> entityClass, final String entityName) {
        final Map<String, List<MetadataPersister<?>>> namedPersisters = metadataPersisters.get(entityClass);
        if (namedPersisters != null) {
            final List<MetadataPersister<?>> persisters = namedPersisters.remove(entityName);
            if (persisters != null) {
                persisters.forEach((persister) -> {
                    // Each listed persister passed the annotation check in
                    // registerMetadataPersister, so the same annotation is found again and its
                    // transitions are unregistered.
                    final EntityMetadataPersister entityMetadataPersister = persister.getClass().getAnnotation(EntityMetadataPersister.class);
                    final MetadataTransition[] transitions = entityMetadataPersister.transitions();
                    for (MetadataTransition transition : transitions) {
                        unregisterTransition(transition);
                    }
                });
            }
        }
    }

    /**
     * The forward path registers as impact analysis and the reversed path as lineage, with the
     * same inclusion and labels; "A-[R]->B" is reversed to start at B and follow R incoming to A.
     */
    public void registerTailTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        registerTailImpactAnalysisTransition(transition, inclusion, labels);
        // The path text is split again with the arrow syntax, so it must yield an odd number of
        // parts, at least three, or reverseParseTransition throws.
        final RelationshipTransition reverseTransition = reverseParseTransition(transition.path());
        registerTailLineageTransition(reverseTransition, inclusion, labels);
    }

    public void registerHeadTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        registerHeadImpactAnalysisTransition(transition, inclusion, labels);
        final RelationshipTransition reverseTransition = reverseParseTransition(transition.path());
        registerHeadLineageTransition(reverseTransition, inclusion, labels);
    }

    /**
     * Reverses the path the same way as registerTailTransition, so the lineage entry removed is
     * built like the one that was registered.
     */
    public void unregisterTailTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        unregisterTailImpactAnalysisTransition(transition, inclusion, labels);
        final RelationshipTransition reverseTransition = reverseParseTransition(transition.path());
        unregisterTailLineageTransition(reverseTransition, inclusion, labels);
    }

    public void unregisterHeadTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        unregisterHeadImpactAnalysisTransition(transition, inclusion, labels);
        final RelationshipTransition reverseTransition = reverseParseTransition(transition.path());
        unregisterHeadLineageTransition(reverseTransition, inclusion, labels);
    }

    /**
     * This and the seven methods below pass their arguments straight to the graph manager; they
     * register a single graph without reversing anything.
     */
    public void registerTailImpactAnalysisTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        metadataGraphManager.registerTailImpactAnalysisTransition(transition, inclusion, labels);
    }

    public void registerHeadImpactAnalysisTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        metadataGraphManager.registerHeadImpactAnalysisTransition(transition, inclusion, labels);
    }

    public void unregisterTailImpactAnalysisTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        metadataGraphManager.unregisterTailImpactAnalysisTransition(transition, inclusion, labels);
    }

    public void unregisterHeadImpactAnalysisTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        metadataGraphManager.unregisterHeadImpactAnalysisTransition(transition, inclusion, labels);
    }

    public void registerTailLineageTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        metadataGraphManager.registerTailLineageTransition(transition, inclusion, labels);
    }

    public void registerHeadLineageTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        metadataGraphManager.registerHeadLineageTransition(transition, inclusion, labels);
    }

    public void unregisterTailLineageTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        metadataGraphManager.unregisterTailLineageTransition(transition, inclusion, labels);
    }

    public void unregisterHeadLineageTransition(final RelationshipTransition transition, final Inclusion inclusion, final String... labels) {
        metadataGraphManager.unregisterHeadLineageTransition(transition, inclusion, labels);
    }

    /**
     * Maps the annotation's type and position to one of the registration methods above.
     */
    private void registerTransition(final MetadataTransition transition) {
        // Parsing happens before the switch, so malformed text throws before any graph is touched.
        final RelationshipTransition relationshipTransition = parseTransition(transition.transition());
        switch(transition.type()) {
            case Both:
                switch(transition.position()) {
                    case Tail:
                        registerTailTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    case Head:
                        registerHeadTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    // Reached only for a position other than Tail or Head.
                    default:
                        throw new IllegalArgumentException("Invalid position type: " + transition.position());
                }
                break;
            // ImpactAnalysis and Lineage register only their own graph, using the path as written
            // with no reversed counterpart.
            case ImpactAnalysis:
                switch(transition.position()) {
                    case Tail:
                        registerTailImpactAnalysisTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    case Head:
                        registerHeadImpactAnalysisTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid position type: " + transition.position());
                }
                break;
            case Lineage:
                switch(transition.position()) {
                    case Tail:
                        registerTailLineageTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    case Head:
                        registerHeadLineageTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid position type: " + transition.position());
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid transition type: " + transition.type());
        }
    }

    /**
     * Mirrors registerTransition case by case, so a persister's annotation undoes exactly the
     * registrations it made.
     */
    private void unregisterTransition(final MetadataTransition transition) {
        final RelationshipTransition relationshipTransition = parseTransition(transition.transition());
        switch(transition.type()) {
            case Both:
                switch(transition.position()) {
                    case Tail:
                        unregisterTailTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    case Head:
                        unregisterHeadTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid position type: " + transition.position());
                }
                break;
            case ImpactAnalysis:
                switch(transition.position()) {
                    case Tail:
                        unregisterTailImpactAnalysisTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    case Head:
                        unregisterHeadImpactAnalysisTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid position type: " + transition.position());
                }
                break;
            case Lineage:
                switch(transition.position()) {
                    case Tail:
                        unregisterTailLineageTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    case Head:
                        unregisterHeadLineageTransition(relationshipTransition, transition.inclusion(), transition.labels());
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid position type: " + transition.position());
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid transition type: " + transition.type());
        }
    }

    /**
     * Builds the chain left to right: "A-[R]->B<-[S]-C" becomes label A, outgoing R, label B,
     * incoming S, label C.
     */
    private RelationshipTransition parseTransition(final String transition) {
        // Splitting on "-[" and "]-" leaves the arrow marks on the label parts; the example above
        // gives A, R, >B<, S, C.
        final String[] parts = transition.split("-\\[|\\]-");
        // An odd count of at least three means label, type, label and so on. "A" gives one part,
        // and "A-[R]-" gives two because split drops the trailing empty string; both are rejected.
        if (parts.length >= 3 && parts.length % 2 != 0) {
            final String initialPart = strip(parts[0]);
            RelationshipTransition relationshipTransition = label(initialPart);
            for (int i = 0; i < parts.length - 2; i += 2) {
                // Direction comes only from a leading ">" on the next label part; any other text
                // is taken as incoming.
                final boolean outgoing = parts[i + 2].startsWith(">");
                if (outgoing) {
                    // The relationship type part is passed on unstripped; only label parts go
                    // through strip.
                    relationshipTransition = relationshipTransition.outgoing(parts[i + 1]).label(strip(parts[i + 2]));
                } else {
                    relationshipTransition = relationshipTransition.incoming(parts[i + 1]).label(strip(parts[i + 2]));
                }
            }
            return relationshipTransition;
        } else {
            throw new IllegalArgumentException("Invalid transition. Must have at least one full relationship and follow this pattern: fromLabel-[relationshipType]->toLabel: " + transition);
        }
    }

    /**
     * Walks the parts from the last label back to the first, swapping each direction:
     * "A-[R]->B<-[S]-C" becomes C, outgoing S, B, incoming R, A.
     */
    private RelationshipTransition reverseParseTransition(final String transition) {
        final String[] parts = transition.split("-\\[|\\]-");
        if (parts.length >= 3 && parts.length % 2 != 0) {
            // The last part is the start label here, so the validity check matches
            // parseTransition's.
            final String initialPart = strip(parts[parts.length - 1]);
            RelationshipTransition relationshipTransition = label(initialPart);
            for (int i = parts.length - 1; i >= 2; i -= 2) {
                // A part with no leading ">" marks an edge that pointed into it, which reads as
                // outgoing when walked backwards; a part starting with ">" reads as incoming.
                final boolean incoming = !parts[i].startsWith(">");
                if (incoming) {
                    relationshipTransition = relationshipTransition.outgoing(parts[i - 1]).label(strip(parts[i - 2]));
                } else {
                    relationshipTransition = relationshipTransition.incoming(parts[i - 1]).label(strip(parts[i - 2]));
                }
            }
            return relationshipTransition;
        } else {
            throw new IllegalArgumentException("Invalid transition. Must have at least one full relationship and follow this pattern: fromLabel-[relationshipType]->toLabel: " + transition);
        }
    }

    /**
     * Removes at most one leading ">" and one trailing "<": ">B<" becomes "B", ">>B" becomes ">B",
     * and "B" is returned unchanged.
     */
    private String strip(String value) {
        if (value.startsWith(">")) {
            value = value.substring(1);
        }
        if (value.endsWith("<")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

}
