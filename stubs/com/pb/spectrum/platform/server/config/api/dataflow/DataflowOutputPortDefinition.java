// Stand-in for the host's output port of a stage or of a dataflow input.
package com.pb.spectrum.platform.server.config.api.dataflow;

public class DataflowOutputPortDefinition extends DataflowPortDefinition {
    public DataflowOutputPortDefinition(String portName) {
        super(portName);
    }
}
