// Stand-in for the host's API of a listener to cluster node changes.
package com.pb.spectrum.platform.server.config.api.cluster;

import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;

public interface ClusterListener {

    void nodeAdded(ClusterNode clusterNode);

    void nodeRemoved(ClusterNode clusterNode);

    void memberAdded(ClusterNode clusterNode);

    void memberRemoved(ClusterNode clusterNode);
}
