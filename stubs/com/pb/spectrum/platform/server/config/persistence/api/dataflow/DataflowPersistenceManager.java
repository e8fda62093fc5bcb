// Stand-in for the host's dataflow store (see FlowStore), with the dataflow listings and the look-ups
// of the dataflows that use a stage or a report template.
package com.pb.spectrum.platform.server.config.persistence.api.dataflow;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowDescriptor;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.flow.FlowListDescriptor;
import com.pb.spectrum.platform.server.config.persistence.api.flow.FlowStore;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataflowPersistenceManager extends FlowStore<DataflowVersionDefinition> {

    public DataflowPersistenceManager() {
        super(EntityType.Dataflow);
    }

    /** The host rewrites the inputs of imported flows for its web services; there is nothing to rewrite here. */
    public void adjustInputsForEWS(DataflowVersionDefinition dataflow) {
    }

    public Collection<DataflowDescriptor> list() {
        return currentDefinitions().stream().map(this::descriptor).collect(Collectors.toList());
    }

    /** One page (numbered from 0) of limit rows, of the flows whose name contains search (any case). */
    public List<FlowListDescriptor> list(int limit, int page, String search, String orderBy, boolean ascending) {
        Comparator<FlowListDescriptor> order = "lastModifiedDate".equals(orderBy)
                ? Comparator.comparing(FlowListDescriptor::getLastModifiedDate, Comparator.nullsFirst(Comparator.naturalOrder()))
                : Comparator.comparing(FlowListDescriptor::getName);
        return matching(search).map(d -> new FlowListDescriptor(d.getName(), d.getLastModifiedDate()))
                .sorted(ascending ? order : order.reversed()).skip((long) page * limit).limit(limit).collect(Collectors.toList());
    }

    /** The number of flows whose name contains the filter; all of them for a null filter. */
    public long countAll(String filter) {
        return matching(filter).count();
    }

    public Collection<DataflowDescriptor> listConnectedDataflowsByStage(String stageName) {
        return usingStage(stageName).map(this::descriptor).collect(Collectors.toList());
    }

    /** The flag is passed false by every caller; the stand-in lists every flow that uses the stage. */
    public Set<String> listConnectedDataflowNamesByStage(String stageName, boolean flag) {
        return usingStage(stageName).map(DataflowVersionDefinition::getName).collect(Collectors.toSet());
    }

    public Collection<DataflowDescriptor> listConnectedDataflowsByReportTemplate(String reportTemplateName) {
        return currentDefinitions().stream()
                .filter(d -> d.getReports().stream().anyMatch(r -> reportTemplateName.equals(r.getReportTemplateName())))
                .map(this::descriptor).collect(Collectors.toList());
    }

    private Stream<DataflowVersionDefinition> usingStage(String stageName) {
        return currentDefinitions().stream().filter(d -> d.getStages().stream().anyMatch(s -> stageName.equals(s.getStageName())));
    }

    private Stream<DataflowVersionDefinition> matching(String search) {
        return currentDefinitions().stream().filter(d -> search == null || d.getName().toLowerCase().contains(search.toLowerCase()));
    }

    private DataflowDescriptor descriptor(DataflowVersionDefinition dataflow) {
        return new DataflowDescriptor(dataflow.getName(), dataflow, isExposed(dataflow.getName()));
    }
}
