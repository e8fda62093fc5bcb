/*
 * Manages status entries that are identified by resource type, resource name and node id. Each
 * entry can be set with a timestamp and message, read back, listed, or removed. removeNode takes
 * only a node id, so it covers that node's entries across resources.
 */
package com.pb.spectrum.platform.server.config.core.cluster;

import com.pb.spectrum.platform.server.config.api.cluster.NodeStatus;
import com.pb.spectrum.platform.server.config.api.cluster.ResourceStatus;
import com.pb.spectrum.platform.server.config.api.cluster.ResourceStatusConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.cluster.Status;

import java.util.Date;
import java.util.Map;

public interface ResourceStatusConfigurationManager extends ResourceStatusConfigurationProvider {

    /**
     * The arguments together name one resource on one node and record its status, a timestamp and
     * a message.
     */
    void setStatus(String resourceType, String resourceName, String nodeId, Date timeStamp, Status status, String message);

    NodeStatus getNodeStatus(String resourceType, String resourceName, String nodeId);

    Map<ResourceIdentifier, ResourceStatus> listAllStatuses();

    void removeStatus(String resourceType, String resourceName, String nodeId);

    void removeNode(String nodeId);

}
