// Stand-in for the host's callback interface for cluster membership changes.
package com.pb.spectrum.platform.server.common.cluster;

import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;
import com.pb.spectrum.platform.server.common.api.cluster.Status;

public interface ClusterNodeListener {

    void nodeAdded(ClusterNode clusterNode);

    void nodeStatusUpdated(String nodeId, NodeType type, Status status);

    void nodeRemoved(String nodeId, NodeType type);

    void handleEvent(NodeEvent event);

    /** A broker's membership event. */
    class NodeEvent {
        public enum Type {
            NodeAdded, NodeRemoved, MemberAdded, MemberRemoved
        }

        private final Type type;
        private final String brokerId;

        public NodeEvent(Type type, String brokerId) {
            this.type = type;
            this.brokerId = brokerId;
        }

        public Type getType() {
            return type;
        }

        public String getBrokerId() {
            return brokerId;
        }
    }
}
