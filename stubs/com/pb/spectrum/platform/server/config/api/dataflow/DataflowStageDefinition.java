// Stand-in for the host's stage of a dataflow definition: the stage type's name, its label, its
// settings text and, for an embedded flow, the flow it holds; its ports, the tablespace it writes to
// and whether it runs distributed.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataflowStageDefinition implements Serializable {
    private final String stageName;
    private final String label;
    private String settings;
    private String dataflowLabel;
    private DataflowVersionDefinition childDataflowVersionDefinition;
    private final List<DataflowInputPortDefinition> inputPorts = new ArrayList<>();
    private final List<DataflowOutputPortDefinition> outputPorts = new ArrayList<>();
    private String tablespaceId;
    private boolean distributed;

    public DataflowStageDefinition(String stageName, String label) {
        this.stageName = stageName;
        this.label = label;
    }

    public String getStageName() {
        return stageName;
    }

    public String getLabel() {
        return label;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    /** Label of the flow the stage sits in, when it sits in a nested flow. */
    public String getDataflowLabel() {
        return dataflowLabel;
    }

    public void setDataflowLabel(String dataflowLabel) {
        this.dataflowLabel = dataflowLabel;
    }

    public DataflowVersionDefinition getChildDataflowVersionDefinition() {
        return childDataflowVersionDefinition;
    }

    public void setChildDataflowVersionDefinition(DataflowVersionDefinition childDataflowVersionDefinition) {
        this.childDataflowVersionDefinition = childDataflowVersionDefinition;
    }

    public List<DataflowInputPortDefinition> getInputPorts() {
        return inputPorts;
    }

    public List<DataflowOutputPortDefinition> getOutputPorts() {
        return outputPorts;
    }

    public String getTablespaceId() {
        return tablespaceId;
    }

    public void setTablespaceId(String tablespaceId) {
        this.tablespaceId = tablespaceId;
    }

    public boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(boolean distributed) {
        this.distributed = distributed;
    }
}
