// Stand-in for the host's stored process flow: its id and name.
package com.pb.spectrum.platform.server.config.api.processflow;

public class ProcessFlowDefinition {
    private final String id;
    private final String name;

    public ProcessFlowDefinition(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
