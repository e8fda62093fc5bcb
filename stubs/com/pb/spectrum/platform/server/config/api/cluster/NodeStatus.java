// Stand-in for the host's status of a resource on one node.
package com.pb.spectrum.platform.server.config.api.cluster;

import java.io.Serializable;

public class NodeStatus implements Serializable {
    private final String nodeId;
    private final Status status;
    private final String comments;

    public NodeStatus(String nodeId, Status status, String comments) {
        this.nodeId = nodeId;
        this.status = status;
        this.comments = comments;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Status getStatus() {
        return status;
    }

    public String getComments() {
        return comments;
    }
}
