// Stand-in for the host's base of a port in a dataflow definition: its name and the channel on it, if any.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public abstract class DataflowPortDefinition implements Serializable {
    private final String portName;
    private DataflowChannelDefinition channel;

    protected DataflowPortDefinition(String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }

    public DataflowChannelDefinition getChannel() {
        return channel;
    }

    public void setChannel(DataflowChannelDefinition channel) {
        this.channel = channel;
    }
}
