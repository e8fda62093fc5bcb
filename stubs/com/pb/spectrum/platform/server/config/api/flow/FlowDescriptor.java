// Stand-in for the host's flow summary: the flow's id and whether a version of it is exposed.
package com.pb.spectrum.platform.server.config.api.flow;

import java.io.Serializable;

public class FlowDescriptor implements Serializable {
    private final String id;
    private boolean exposed;

    public FlowDescriptor(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isExposed() {
        return exposed;
    }

    public void setExposed(boolean exposed) {
        this.exposed = exposed;
    }
}
