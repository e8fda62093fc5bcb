/*
 * Finds and unpublishes the dataflows and process flows that depend on a stage or dataflow name by
 * coordinating the dataflow and process flow managers, and wraps their failures in
 * FlowConfigurationException. Unpublishing handles process flows before dataflows and returns a
 * descriptor for each flow that could not be unpublished. start registers the object for
 * StageDescriptorUnregisteredEvent, so deleting a stage unpublishes its connected flows through
 * handleEvent; the event dispatcher must be injected before start is called. Lookups between flow
 * names and ids go straight to the persistence manager inside a transaction.
 */
package com.pb.spectrum.platform.server.config.core.flow.impl;

import com.pb.spectrum.platform.server.common.api.SpectrumRuntimeException;
import com.pb.spectrum.platform.server.common.eventing.Event;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowDescriptor;
import com.pb.spectrum.platform.server.config.api.dataflow.FlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.exposure.ExposureConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.flow.FlowDescriptor;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowDescriptor;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.exposure.ExposureUtility;
import com.pb.spectrum.platform.server.config.core.flow.FlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorUnregisteredEvent;
import com.pb.spectrum.platform.server.config.persistence.api.flow.FlowPersistenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

/**
 * Flow Configuration utility methods
 */
public class FlowConfigurationManagerImpl implements FlowConfigurationManager, EventListener {

    /**
     * Logs one warning per flow that unpublishConnectedFlows could not unpublish.
     */
    private static final Log log = LogFactory.getLog(FlowConfigurationManagerImpl.class);
    private static final String CHECKED_OUT_BY = "checkedOutBy";

    /**
     * This and the collaborators below are injected through setters and must all be set before
     * start or any interface method is called.
     */
    private ProductEventRuntimePublisher eventDispatcher;
    private DataflowConfigurationManager dataflowConfigurationManager;
    private ProcessFlowConfigurationManager processFlowConfigurationManager;
    private ExposureUtility exposureUtility;
    private FlowPersistenceManager flowPersistenceManager;
    

    public void setFlowPersistenceManager(FlowPersistenceManager flowPersistenceManager) {
        this.flowPersistenceManager = flowPersistenceManager;
    }


    public void setEventDispatcher(ProductEventRuntimePublisher dispatcher) {
        eventDispatcher = dispatcher;
    }


    public void setDataflowConfigurationManager(DataflowConfigurationManager dataflowManager) {
        dataflowConfigurationManager = dataflowManager;
    }


    public void setProcessFlowConfigurationManager(ProcessFlowConfigurationManager processFlowConfigurationManager) {
        this.processFlowConfigurationManager = processFlowConfigurationManager;
    }
    
    public void setExposureUtility(ExposureUtility exposureUtility) {
        this.exposureUtility = exposureUtility;
    }


    /**
     * Registers only for StageDescriptorUnregisteredEvent, so handleEvent receives only that event
     * type; stop must unregister the same type.
     */
    public void start() {
        eventDispatcher.registerListener(this, StageDescriptorUnregisteredEvent.class);
    }
    
    public void stop() {
        eventDispatcher.unregisterListener(this, StageDescriptorUnregisteredEvent.class);
    }
    
    /**
     * Unpublishes in three steps: process flows attached to each dataflow that uses the stage,
     * then process flows attached to the stage name itself, and finally the dataflows. Every
     * exception, checked or runtime, is wrapped. For example, if stage S feeds dataflows D1 and D2
     * and process flow P fails through both D1 and S, the id set holds P once, so one descriptor
     * for P is returned, followed by any dataflow failures.
     */
    @Override
    @Transactional
    public List<FlowDescriptor> unpublishConnectedFlows(String stageName, boolean requiresCheckout) throws FlowConfigurationException {
        try {
            // A set, so a process flow reached through several dataflows or through the stage is
            // reported only once.
            Set<String> problemProcessFlowIds = new HashSet<String>();
            Set<String> connectedDataflows = dataflowConfigurationManager.getConnectedDataflowsByStage(stageName, true);
            for(String connectedDataflow : connectedDataflows) {
                problemProcessFlowIds.addAll(processFlowConfigurationManager.unpublishConnectedProcessFlows(connectedDataflow));
            }
            // Process flows that reference the stage name directly, and not through a dataflow,
            // are also unpublished.
            problemProcessFlowIds.addAll(processFlowConfigurationManager.unpublishConnectedProcessFlows(stageName));
            List<FlowDescriptor> problemFlowDescriptors = new ArrayList<FlowDescriptor>();
            for(String processFlowId : problemProcessFlowIds) {
                // Process flow failures arrive only as ids, so a new descriptor is built from the
                // id and then filled with its publish state by the exposure utility.
                ProcessFlowDescriptor pflow = new ProcessFlowDescriptor();
                pflow.setId(processFlowId);
                setPublishStateForFlowDescriptor(pflow, EntityType.ProcessFlow);
                problemFlowDescriptors.add(pflow);
            }
            // Dataflows are unpublished only after the process flows that use them have been
            // tried.
            problemFlowDescriptors.addAll(dataflowConfigurationManager.unpublishConnectedDataflows(stageName, requiresCheckout));
            if(problemFlowDescriptors.size() > 0) {
                for(FlowDescriptor descriptor : problemFlowDescriptors) {
                    log.warn("Unable to unpublish flow: " + descriptor.getId());
                }
            }
            return problemFlowDescriptors;
        } catch (Exception e) {
            throw new FlowConfigurationException(e.getMessage(), e);
        }
    }


    /**
     * Asks about process flows only when no dataflow is connected. A null or empty process flow
     * list counts as not connected.
     */
    @Override
    public boolean isConnectedToFlow(String name) throws FlowConfigurationException {
        boolean connected;
        try {
            connected = dataflowConfigurationManager.isConnectedToDataflow(name);
            if(connected == false) {
                List<ProcessFlowDescriptor> flows = processFlowConfigurationManager.listConnectedProcessFlows(name);
                connected = flows != null && flows.size() > 0;
            }
        } catch (DataflowConfigurationException | ProcessFlowConfigurationException e) {
            throw new FlowConfigurationException(e.getMessage(), e);
        }
        return connected;
    }


    /**
     * Returns the connected dataflows first and then the process flows, with each process flow
     * listed once by id. Any exception is wrapped in FlowConfigurationException.
     */
    @Override
    public List<FlowDescriptor> listConnectedFlows(String name) throws FlowConfigurationException {
        try {
            List<FlowDescriptor> flowList = new ArrayList<FlowDescriptor>();
            // The lookup is by stage; the name may also be a dataflow id, which the loop checks
            // for.
            Collection<DataflowDescriptor> connectedDataflows = dataflowConfigurationManager.listConnectedDataflowsByStage(name);
            boolean dataflowIsIncluded = false;
            for(DataflowDescriptor connectedDataflow : connectedDataflows) {
                flowList.add(connectedDataflow);
                // Records whether the name is itself the id of one of the returned dataflows.
                dataflowIsIncluded |= connectedDataflow.getId().equals(name);
            }
            List<ProcessFlowDescriptor> pflowList = new ArrayList<ProcessFlowDescriptor>();
            // The name set keeps each process flow once, however many routes find it.
            Set<String> pflowNameSet = new HashSet<String>();
            // Second pass over the same dataflows, collecting the process flows connected to each
            // one.
            for(DataflowDescriptor connectedDataflow : connectedDataflows) {
                List<ProcessFlowDescriptor> connectedPflows = processFlowConfigurationManager.listConnectedProcessFlows(connectedDataflow.getId());
                for(ProcessFlowDescriptor connectedPflow : connectedPflows) {
                    // Set.add returns false for an id that is already present, which skips
                    // duplicates across dataflows.
                    if(pflowNameSet.add(connectedPflow.getId())) {
                        pflowList.add(connectedPflow);
                    }
                }
            }
            // When the name matched a dataflow, its process flows were already collected in the
            // loop above, so the direct lookup by name runs only otherwise.
            if(dataflowIsIncluded == false) {
                List<ProcessFlowDescriptor> pflows = processFlowConfigurationManager.listConnectedProcessFlows(name);
                for(ProcessFlowDescriptor connectedPflow : pflows) {
                    if(pflowNameSet.add(connectedPflow.getId())) {
                        pflowList.add(connectedPflow);
                    }
                }
            }
            flowList.addAll(pflowList);
            return flowList;
        } catch (Exception e) {
            throw new FlowConfigurationException(e.getMessage(), e);
        }
    }


    /**
     * Delegates to the persistence manager inside a transaction and declares no checked exception.
     */
    @Override
    @Transactional
    public String getNameFromId(String id) {
        return flowPersistenceManager.getNameFromId(id);
    }


    @Override
    @Transactional
    public String getCurrentSavedId(String name) {
        return flowPersistenceManager.getCurrentSavedId(name);
    }


    /**
     * The cast relies on start registering only StageDescriptorUnregisteredEvent. Only a deleted
     * stage triggers unpublishing, with false passed as the second argument. The checked exception
     * is rethrown as a SpectrumRuntimeException because handleEvent declares none.
     */
    @Override
    public void handleEvent(Event event) {
        StageDescriptorUnregisteredEvent ev = (StageDescriptorUnregisteredEvent)event;
        try {
            if(ev.isDeleted()) {
                unpublishConnectedFlows(ev.getStageMetadata().getName(), false);
            }
        } catch (FlowConfigurationException e) {
            throw new SpectrumRuntimeException(e);
        }
    }

    /**
     * Wraps ExposureConfigurationException so callers deal with a single exception type.
     */
    private void setPublishStateForFlowDescriptor(FlowDescriptor flowDescriptor, EntityType flowType ) throws FlowConfigurationException {
        try {
            exposureUtility.setPublishStateForFlowDescriptor(flowDescriptor, flowType );
        }  catch (ExposureConfigurationException e) {
            throw new FlowConfigurationException(e);
        }
    }
}
