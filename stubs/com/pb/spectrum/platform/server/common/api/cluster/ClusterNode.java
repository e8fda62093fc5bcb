// Stand-in for the host's cluster node: a server of one node type, joined through a broker.
package com.pb.spectrum.platform.server.common.api.cluster;

import com.pb.spectrum.common.NodeType;

import java.io.Serializable;
import java.util.Objects;

public class ClusterNode implements Serializable {
    private final String id;
    private final NodeType type;
    private final String brokerId;
    private Status status;

    public ClusterNode(String id, NodeType type, String brokerId) {
        this.id = id;
        this.type = type;
        this.brokerId = brokerId;
    }

    public String getId() {
        return id;
    }

    public NodeType getType() {
        return type;
    }

    /** A node is known by its host address, which is its id. */
    public String getHost() {
        return id;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClusterNode && Objects.equals(id, ((ClusterNode) o).id) && type == ((ClusterNode) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type);
    }

    @Override
    public String toString() {
        return id + "/" + type + "@" + brokerId + " " + status;
    }
}
