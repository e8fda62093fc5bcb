// Stand-in for the host's cluster node manager: this server is the one configuration node.
package com.pb.spectrum.platform.server.common.cluster;

import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;

public class ClusterNodeManager {
    private final ClusterNode clusterNode = new ClusterNode("localhost-configuration", NodeType.Configuration, null);

    public ClusterNode getClusterNode() {
        return clusterNode;
    }
}
