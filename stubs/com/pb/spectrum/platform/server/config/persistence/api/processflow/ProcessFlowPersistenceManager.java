// Stand-in for the host's process-flow store (see FlowStore), with the process-flow summaries and the
// look-ups of the process flows that run an activity. A summary's id is the flow's name.
package com.pb.spectrum.platform.server.config.persistence.api.processflow;

import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowDescriptor;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.persistence.api.flow.FlowStore;

import java.util.List;
import java.util.stream.Collectors;

public class ProcessFlowPersistenceManager extends FlowStore<ProcessFlowVersionDefinition> {

    public ProcessFlowPersistenceManager() {
        super(EntityType.ProcessFlow);
    }

    public ProcessFlowDefinition load(String name) {
        ProcessFlowVersionDefinition flow = loadCurrent(name);
        return flow == null ? null : new ProcessFlowDefinition(flow.getId(), flow.getName());
    }

    public ProcessFlowDescriptor loadCurrentDescriptor(String name) {
        ProcessFlowVersionDefinition flow = loadCurrent(name);
        return flow == null ? null : descriptor(flow);
    }

    public ProcessFlowDescriptor getProcessFlowDescriptorById(String id) {
        return loadCurrentDescriptor(id);
    }

    public ProcessFlowDescriptor getProcessFlowDescriptorByName(String name) {
        return loadCurrentDescriptor(name);
    }

    public List<ProcessFlowDescriptor> listDescriptors() {
        return currentDefinitions().stream().map(this::descriptor).collect(Collectors.toList());
    }

    public List<ProcessFlowDescriptor> listConnectedDescriptors(String activityName) {
        return listConnected(activityName).stream().map(this::descriptor).collect(Collectors.toList());
    }

    /** The process flows with an activity that runs the named activity (for a job, the dataflow's name). */
    public List<ProcessFlowVersionDefinition> listConnected(String activityName) {
        return currentDefinitions().stream()
                .filter(f -> f.getActivities().stream().anyMatch(a -> activityName.equals(a.getActivityName())))
                .collect(Collectors.toList());
    }

    private ProcessFlowDescriptor descriptor(ProcessFlowVersionDefinition flow) {
        ProcessFlowDescriptor descriptor = new ProcessFlowDescriptor(flow.getName(), flow.getCreatedBy(), flow.getCreatedDate());
        descriptor.setExposed(isExposed(flow.getName()));
        return descriptor;
    }
}
