/*
 * Base for components that add their transitions to the metadata graph over a start/stop
 * lifecycle. Subclasses supply a name and the four register and unregister steps. start and stop
 * call those steps in a fixed order and log at debug with the name. The provider is injected
 * through its setter before start so that subclasses can use it in those steps.
 */
package com.pb.spectrum.platform.server.config.core.metadata;

import com.pb.spectrum.api.metadata.MetadataPersisterProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a group of lineage and impact-analysis transitions with the metadata persister provider
 * at start, and unregisters them at stop.
 */
public abstract class AbstractMetadataTransitionManager {
    private static final Logger logger = LoggerFactory.getLogger(AbstractMetadataTransitionManager.class);

    /**
     * Protected so subclasses can reach it in their steps; it stays null until the setter runs.
     */
    protected MetadataPersisterProvider metadataPersisterProvider;

    public void setMetadataPersisterProvider(MetadataPersisterProvider metadataPersisterProvider) {
        this.metadataPersisterProvider = metadataPersisterProvider;
    }

    /**
     * Impact-analysis transitions are registered before lineage ones, and stop removes them in the
     * same order.
     */
    public void start() {
        registerImpactAnalysisTransitions();
        registerLineageTransitions();
        logger.debug("{} metadata transitions registered", getName());
    }

    public void stop() {
        unregisterImpactAnalysisTransitions();
        unregisterLineageTransitions();
        logger.debug("{} metadata transitions unregistered", getName());
    }

    protected abstract String getName();

    protected abstract void registerImpactAnalysisTransitions();

    protected abstract void registerLineageTransitions();

    protected abstract void unregisterImpactAnalysisTransitions();

    protected abstract void unregisterLineageTransitions();
}
