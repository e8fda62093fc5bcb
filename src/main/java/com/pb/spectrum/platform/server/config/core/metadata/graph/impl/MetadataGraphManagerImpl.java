/*
 * Stores registered graph transitions as path strings in sixteen collections. There is one
 * label-free set and one per-label map for each combination of tail or head, include or exclude,
 * and lineage or impact analysis. Each public method picks the pair for its combination from its
 * own name and the inclusion argument, then passes the pair to change with the transition's path.
 * The collections are concurrent, so registrations from several threads need no lock. The final
 * package-private fields let classes in this package read the current state.
 */
package com.pb.spectrum.platform.server.config.core.metadata.graph.impl;

import com.pb.spectrum.api.metadata.Inclusion;
import com.pb.spectrum.api.metadata.Transitions.RelationshipTransition;
import com.pb.spectrum.platform.server.config.core.metadata.graph.MetadataGraphManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the transition paths by position, inclusion and kind: a path registered without labels
 * applies to every walk; one registered with labels is kept under each label. The fields are read
 * by MetadataGraphManagerMBean, so this bean is not proxied.
 */
public class MetadataGraphManagerImpl implements MetadataGraphManager {

    /**
     * Each label-free set holds the paths registered with no labels for its combination.
     */
    final Set<String> tailIncludeLineageTransitions = ConcurrentHashMap.newKeySet();
    final Set<String> tailIncludeImpactAnalysisTransitions = ConcurrentHashMap.newKeySet();
    final Set<String> tailExcludeLineageTransitions = ConcurrentHashMap.newKeySet();
    final Set<String> tailExcludeImpactAnalysisTransitions = ConcurrentHashMap.newKeySet();
    final Set<String> headIncludeLineageTransitions = ConcurrentHashMap.newKeySet();
    final Set<String> headIncludeImpactAnalysisTransitions = ConcurrentHashMap.newKeySet();
    final Set<String> headExcludeLineageTransitions = ConcurrentHashMap.newKeySet();
    final Set<String> headExcludeImpactAnalysisTransitions = ConcurrentHashMap.newKeySet();
    /**
     * Each per-label map goes from a label to the paths registered under it. A label's entry is
     * created with its first path and dropped when its last path is removed.
     */
    final Map<String, Set<String>> tailIncludeLineageLabelTransitions = new ConcurrentHashMap<>();
    final Map<String, Set<String>> tailIncludeImpactAnalysisLabelTransitions = new ConcurrentHashMap<>();
    final Map<String, Set<String>> tailExcludeLineageLabelTransitions = new ConcurrentHashMap<>();
    final Map<String, Set<String>> tailExcludeImpactAnalysisLabelTransitions = new ConcurrentHashMap<>();
    final Map<String, Set<String>> headIncludeLineageLabelTransitions = new ConcurrentHashMap<>();
    final Map<String, Set<String>> headIncludeImpactAnalysisLabelTransitions = new ConcurrentHashMap<>();
    final Map<String, Set<String>> headExcludeLineageLabelTransitions = new ConcurrentHashMap<>();
    final Map<String, Set<String>> headExcludeImpactAnalysisLabelTransitions = new ConcurrentHashMap<>();

    @Override
    public void registerTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        // Any inclusion other than Include, null included, selects the exclude collections.
        // Entries are keyed by transition.path(), so two transitions with equal paths share one
        // entry.
        change(true, inclusion == Inclusion.Include ? tailIncludeImpactAnalysisTransitions : tailExcludeImpactAnalysisTransitions,
                inclusion == Inclusion.Include ? tailIncludeImpactAnalysisLabelTransitions : tailExcludeImpactAnalysisLabelTransitions, transition.path(), labels);
    }

    @Override
    public void registerTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        change(true, inclusion == Inclusion.Include ? tailIncludeLineageTransitions : tailExcludeLineageTransitions,
                inclusion == Inclusion.Include ? tailIncludeLineageLabelTransitions : tailExcludeLineageLabelTransitions, transition.path(), labels);
    }

    @Override
    public void registerHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        change(true, inclusion == Inclusion.Include ? headIncludeImpactAnalysisTransitions : headExcludeImpactAnalysisTransitions,
                inclusion == Inclusion.Include ? headIncludeImpactAnalysisLabelTransitions : headExcludeImpactAnalysisLabelTransitions, transition.path(), labels);
    }

    @Override
    public void registerHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        change(true, inclusion == Inclusion.Include ? headIncludeLineageTransitions : headExcludeLineageTransitions,
                inclusion == Inclusion.Include ? headIncludeLineageLabelTransitions : headExcludeLineageLabelTransitions, transition.path(), labels);
    }

    @Override
    public void unregisterTailImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        // To reach the entries a registration made, unregistering must pass the same inclusion and
        // labels. Without labels it does not touch paths registered under labels, and with labels
        // it does not touch the label-free set.
        change(false, inclusion == Inclusion.Include ? tailIncludeImpactAnalysisTransitions : tailExcludeImpactAnalysisTransitions,
                inclusion == Inclusion.Include ? tailIncludeImpactAnalysisLabelTransitions : tailExcludeImpactAnalysisLabelTransitions, transition.path(), labels);
    }

    @Override
    public void unregisterTailLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        change(false, inclusion == Inclusion.Include ? tailIncludeLineageTransitions : tailExcludeLineageTransitions,
                inclusion == Inclusion.Include ? tailIncludeLineageLabelTransitions : tailExcludeLineageLabelTransitions, transition.path(), labels);
    }

    @Override
    public void unregisterHeadImpactAnalysisTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        change(false, inclusion == Inclusion.Include ? headIncludeImpactAnalysisTransitions : headExcludeImpactAnalysisTransitions,
                inclusion == Inclusion.Include ? headIncludeImpactAnalysisLabelTransitions : headExcludeImpactAnalysisLabelTransitions, transition.path(), labels);
    }

    @Override
    public void unregisterHeadLineageTransition(RelationshipTransition transition, Inclusion inclusion, String... labels) {
        change(false, inclusion == Inclusion.Include ? headIncludeLineageTransitions : headExcludeLineageTransitions,
                inclusion == Inclusion.Include ? headIncludeLineageLabelTransitions : headExcludeLineageLabelTransitions, transition.path(), labels);
    }

    /**
     * A call with no labels changes only the label-free set. A call with labels changes only the
     * per-label map. No single call touches both.
     */
    private static void change(boolean add, Set<String> transitions, Map<String, Set<String>> labelTransitions, String path, String[] labels) {
        if (labels.length == 0) {
            if (add) {
                transitions.add(path);
            } else {
                transitions.remove(path);
            }
        }
        for (String label : labels) {
            if (add) {
                // computeIfAbsent creates the label's set atomically, so two threads adding the
                // first path for one label end up sharing the same set.
                labelTransitions.computeIfAbsent(label, k -> ConcurrentHashMap.newKeySet()).add(path);
            } else {
                // Returning null from computeIfPresent removes the label's entry. For example, if
                // label "x" holds {a, b}, removing a leaves {b} and keeps the entry, and then
                // removing b empties the set and drops the entry. Removing a path that is not in
                // the set returns false, which keeps the set as it is.
                labelTransitions.computeIfPresent(label, (k, paths) -> paths.remove(path) && paths.isEmpty() ? null : paths);
            }
        }
    }
}
