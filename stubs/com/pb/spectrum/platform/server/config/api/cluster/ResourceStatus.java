// Stand-in for the host's status of a resource rolled up over its nodes.
package com.pb.spectrum.platform.server.config.api.cluster;

import java.io.Serializable;
import java.util.Collection;

public class ResourceStatus implements Serializable {
    private final String type;
    private final String key;
    private Status status;
    private String comments;
    private final Collection<NodeStatus> nodeStatuses;

    public ResourceStatus(String type, String key, Status status, Collection<NodeStatus> nodeStatuses) {
        this.type = type;
        this.key = key;
        this.status = status;
        this.nodeStatuses = nodeStatuses;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Collection<NodeStatus> getNodeStatuses() {
        return nodeStatuses;
    }
}
