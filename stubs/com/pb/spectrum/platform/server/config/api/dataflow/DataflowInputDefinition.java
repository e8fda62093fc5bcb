// Stand-in for the host's input of a dataflow: its label, the schema of the records it takes and the
// port that feeds them into the flow.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class DataflowInputDefinition implements Serializable {
    private final String label;
    private final SchemaDefinition schema;
    private final DataflowOutputPortDefinition outputPort;

    public DataflowInputDefinition(String label, SchemaDefinition schema, DataflowOutputPortDefinition outputPort) {
        this.label = label;
        this.schema = schema;
        this.outputPort = outputPort;
    }

    public String getLabel() {
        return label;
    }

    public SchemaDefinition getSchema() {
        return schema;
    }

    public DataflowOutputPortDefinition getOutputPort() {
        return outputPort;
    }
}
