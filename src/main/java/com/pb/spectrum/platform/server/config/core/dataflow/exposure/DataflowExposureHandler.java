/*
 * Lifecycle component that, on initialize, asks the exposure configuration manager for every
 * exposed dataflow and re-registers each one with every registrar that accepts it. Both setters
 * must run before initialize, since it uses both collaborators. Failures are logged per dataflow
 * instead of aborting start-up. deinitialize and stop do not undo any registrations.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.exposure;

import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;
import com.pb.spectrum.platform.server.config.core.exposure.impl.ExposureConfigurationManagerImpl;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataflowExposureHandler implements Lifecycle {

    private static final Logger logger = LoggerFactory.getLogger(DataflowExposureHandler.class);

    private Collection<DataflowConfigurationExposureRegistrar> exposureRegistrars;
    private ExposureConfigurationManagerImpl exposureConfigurationManager;

    public void setExposureConfigurationManager(ExposureConfigurationManagerImpl exposureConfigurationManager)
    {
        this.exposureConfigurationManager = exposureConfigurationManager;
    }

    public void setExposureRegistrars(Collection<DataflowConfigurationExposureRegistrar> exposureRegistrars)
    {
        this.exposureRegistrars = exposureRegistrars;
    }

    @SystemMethod
    @Override
    public void initialize() {
        // Each listed Version is cast to DataflowVersionDefinition. A failed cast throws inside
        // the try below and is logged like any other registration failure.
        Collection<Version> versions = exposureConfigurationManager.listExposedEntities(EntityType.Dataflow);
        for (Version version : versions) {

            // Catching per dataflow means one bad entry only logs a warning, and the remaining
            // exposed dataflows still register.
            try {
                register((DataflowVersionDefinition) version);
            } catch (Exception e) {
                logger.warn("Error registering dataflow", e);
            }
        }
        logger.info("Started");
    }

    /**
     * Does nothing, so registrations made in initialize stay in place through deinitialize and
     * stop.
     */
    @Override
    public void deinitialize() {

    }

    @Override
    public void stop() {
        logger.info("Stopped");
    }

    /**
     * Offers the definition to every registrar, so several may register the same dataflow; false
     * is passed as the second argument each time. An exception from one registrar skips the rest
     * for this dataflow and propagates to initialize's catch.
     */
    private void register(DataflowVersionDefinition dataflowVersionDefinition) throws DataflowConfigurationException
    {
        for (DataflowConfigurationExposureRegistrar registrar : exposureRegistrars)
        {
            if (registrar.accepts(dataflowVersionDefinition))
            {
                registrar.register(dataflowVersionDefinition, false);
            }
        }
    }
}
