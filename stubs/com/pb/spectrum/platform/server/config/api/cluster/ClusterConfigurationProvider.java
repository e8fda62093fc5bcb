// Stand-in for the host's API of the cluster node registry.
package com.pb.spectrum.platform.server.config.api.cluster;

import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;

import java.util.Collection;

public interface ClusterConfigurationProvider {

    boolean removeNodeId(String id);

    Collection<ClusterNode> getNodes();

    Collection<ClusterNode> listNodes(NodeType nodeType);
}
