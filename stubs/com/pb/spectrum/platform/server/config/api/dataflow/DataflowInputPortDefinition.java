// Stand-in for the host's input port of a stage or of a dataflow output.
package com.pb.spectrum.platform.server.config.api.dataflow;

public class DataflowInputPortDefinition extends DataflowPortDefinition {
    public DataflowInputPortDefinition(String portName) {
        super(portName);
    }
}
