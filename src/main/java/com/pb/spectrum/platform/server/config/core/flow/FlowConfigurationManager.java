package com.pb.spectrum.platform.server.config.core.flow;

import com.pb.spectrum.platform.server.config.api.dataflow.FlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.flow.FlowDescriptor;

import java.util.List;

/**
 * Provides utility methods for working with various types of flows, including dataflows, process flows, etc.
 */
public interface FlowConfigurationManager {
    
    /**
     * Are we connected to any flows?
     * 
     * @param name of flow
     * @return true if connected, false else
     * @throws FlowConfigurationException
     */
    boolean isConnectedToFlow(String name)
            throws FlowConfigurationException;
    
    /**
     * List flows connected to a flow name.
     * 
     * @param name
     * @throws FlowConfigurationException
     */
    List<FlowDescriptor> listConnectedFlows(String name)
            throws FlowConfigurationException;
    
    /**
     * unpublish flows connected to a stage and return any failures
     * 
     * @param name of stage
     * @return descriptors of flows that could not be unpublished
     * @throws FlowConfigurationException
     */
    List<FlowDescriptor> unpublishConnectedFlows(String name, boolean removeLiveStages)
            throws FlowConfigurationException;
    
    /**
     * Get the name from the id
     * 
     * @param id
     * @throws FlowConfigurationException
     */
    String getNameFromId(String id)
            throws FlowConfigurationException;
    
    /**
     * get current saved id of a flow name
     * 
     * @param name
     * @throws FlowConfigurationException
     */
    String getCurrentSavedId(String name)
            throws FlowConfigurationException;

}
