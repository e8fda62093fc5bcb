// Stand-in for the host's dataflow definition (one version of a dataflow, keyed by its name): type,
// authors and dates, vendor and version of a template, its stages and its reports;
// for an exposed flow, the interface of the stage it becomes and its web-service exposures; its inputs,
// outputs and channels, and in a nested flow the label it carries.
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposure;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.versioning.Version;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataflowVersionDefinition extends Version {
    private final DataflowType type;
    private String vendor;
    private String version;
    private DataflowReportConfiguration reportConfiguration;
    private final Set<DataflowStageDefinition> stages = new LinkedHashSet<>();
    private final Set<DataflowReportDefinition> reports = new LinkedHashSet<>();
    private StageInterface stageInterface = new StageInterface(List.of(), List.of());
    private final List<ServiceExposure> serviceExposures = new ArrayList<>();
    private final List<DataflowInputDefinition> inputs = new ArrayList<>();
    private final List<DataflowOutputDefinition> outputs = new ArrayList<>();
    private final Set<DataflowChannelDefinition> channels = new LinkedHashSet<>();
    private String dataflowLabel;

    public DataflowVersionDefinition(String name, DataflowType type) {
        super(name, EntityType.Dataflow, name);
        this.type = type;
    }

    public DataflowType getType() {
        return type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public DataflowReportConfiguration getReportConfiguration() {
        return reportConfiguration;
    }

    public Set<DataflowStageDefinition> getStages() {
        return stages;
    }

    public Set<DataflowReportDefinition> getReports() {
        return reports;
    }

    public StageInterface getStageInterface() {
        return stageInterface;
    }

    public void setStageInterface(StageInterface stageInterface) {
        this.stageInterface = stageInterface;
    }

    public List<ServiceExposure> getServiceExposures() {
        return serviceExposures;
    }

    public List<DataflowInputDefinition> getInputs() {
        return inputs;
    }

    public List<DataflowOutputDefinition> getOutputs() {
        return outputs;
    }

    public Set<DataflowChannelDefinition> getChannels() {
        return channels;
    }

    public String getDataflowLabel() {
        return dataflowLabel;
    }
}
