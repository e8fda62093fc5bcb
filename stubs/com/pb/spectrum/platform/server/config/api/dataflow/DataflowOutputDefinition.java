// Stand-in for the host's output of a dataflow: its label, the schema of the records it gives and the
// port that takes them out of the flow.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class DataflowOutputDefinition implements Serializable {
    private final String label;
    private final SchemaDefinition schema;
    private final DataflowInputPortDefinition inputPort;

    public DataflowOutputDefinition(String label, SchemaDefinition schema, DataflowInputPortDefinition inputPort) {
        this.label = label;
        this.schema = schema;
        this.inputPort = inputPort;
    }

    public String getLabel() {
        return label;
    }

    public SchemaDefinition getSchema() {
        return schema;
    }

    public DataflowInputPortDefinition getInputPort() {
        return inputPort;
    }
}
