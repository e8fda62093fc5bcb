/*
 * Adds listener subscription to the cluster configuration provider: a listener subscribes to nodes
 * of a single NodeType and unsubscribes from all types at once.
 */
package com.pb.spectrum.platform.server.config.core.cluster;

import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.config.api.cluster.ClusterConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.cluster.ClusterListener;

public interface ClusterConfigurationManager extends ClusterConfigurationProvider {

    void register(ClusterListener clusterListener, NodeType nodeType);

    void unregister(ClusterListener clusterListener);

}
