// Stand-in for the host's flow summary: the flow's id (a flow is keyed by its name) and whether a
// version of it is exposed.
package com.pb.spectrum.platform.server.config.api.flow;

import java.io.Serializable;

public class FlowDescriptor implements Serializable {
    private String id;
    private boolean exposed;

    public FlowDescriptor(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return id;
    }

    public boolean isExposed() {
        return exposed;
    }

    public void setExposed(boolean exposed) {
        this.exposed = exposed;
    }
}
