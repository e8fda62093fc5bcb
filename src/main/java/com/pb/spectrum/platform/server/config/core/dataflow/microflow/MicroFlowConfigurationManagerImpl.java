/*
 * Holds four microflow settings: a runner multiplier and flags for failing the job on a microflow
 * exception, summary logging and detail logging. Each setting is a field marked for persistence
 * and exposed as a JMX attribute through a getter and setter pair. getMicroFlowConfiguration packs
 * only the three flags into a new MicroFlowConfiguration on every call, so it reflects whatever
 * the setters last wrote. The multiplier is reachable only through its own accessors.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.microflow;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfiguration;
import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfigurationProvider;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.configuration:manager=MicroFlowConfigurationManager", description = "MicroFlow Configuration Manager")
@PersistentManager(persistName = "MicroFlowConfigurationManager")
public class MicroFlowConfigurationManagerImpl implements MicroFlowConfigurationProvider {

    public MicroFlowConfigurationManagerImpl()
    {
    }

    @SuppressWarnings("UnusedParameters")
    public void start()
    {
    }

    @PersistentAttribute
    private double multiplier = 1d;

    @ManagedAttribute(description = "MicroFlow runner multiplier")
    public void setMultiplier(double multiplier)
    {
        this.multiplier = multiplier;
    }

    @ManagedAttribute(description = "MicroFlow runner multiplier")
    public double getMultiplier()
    {
        return multiplier;
    }

    @PersistentAttribute
    private boolean failJobOnMicroFlowException = true;

    @Override
    public MicroFlowConfiguration getMicroFlowConfiguration()
    {
        // Builds a fresh object from the current field values on each call. The multiplier is not
        // passed, so callers of this provider method never see it.
        return new MicroFlowConfiguration(failJobOnMicroFlowException, summaryLoggingEnabled, detailLoggingEnabled);
    }

    @ManagedAttribute(description  = "Fail Job on MicroFlow Exception")
    public void setFailJobOnMicroFlowException(boolean value)
    {
        failJobOnMicroFlowException = value;
    }

    @ManagedAttribute(description  = "Fail Job on MicroFlow Exception")
    public boolean isFailJobOnMicroFlowException()
    {
        return failJobOnMicroFlowException;
    }

    @ManagedAttribute(description = "Microflow summary logging enabled")
    public boolean isSummaryLoggingEnabled() {
        return summaryLoggingEnabled;
    }

    @ManagedAttribute(description = "Microflow summary logging enabled")
    public void setSummaryLoggingEnabled(boolean summaryLoggingEnabled) {
        this.summaryLoggingEnabled = summaryLoggingEnabled;
    }

    @PersistentAttribute
    private boolean summaryLoggingEnabled;

    @ManagedAttribute(description = "Microflow detail logging enabled")
    public boolean isDetailLoggingEnabled() {return detailLoggingEnabled;}

    @ManagedAttribute(description = "Microflow detail logging enabled")
    public void setDetailLoggingEnabled(boolean detailLoggingEnabled)
    {
        this.detailLoggingEnabled = detailLoggingEnabled;
    }

    @PersistentAttribute
    private boolean detailLoggingEnabled;
}
