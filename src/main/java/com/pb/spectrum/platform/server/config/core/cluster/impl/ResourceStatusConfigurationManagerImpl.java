/*
 * Records a status for each cluster resource on each node, keyed by type, key and node id, in an
 * entity cache, and folds those per-node records into one status per resource. Writers call
 * setStatus, and queries read one node's record, one resource's combined status, or every resource
 * grouped by type and key. Each grouped result is folded by calculateStatus. The start method
 * registers this object as a cluster listener so that a removed node's records are dropped. The
 * two setters must run before start or any query, since every method reads the injected manager or
 * cache.
 */
package com.pb.spectrum.platform.server.config.core.cluster.impl;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;
import com.pb.spectrum.platform.server.config.api.cluster.ClusterListener;
import com.pb.spectrum.platform.server.config.api.cluster.NodeStatus;
import com.pb.spectrum.platform.server.config.api.cluster.ResourceStatus;
import com.pb.spectrum.platform.server.config.api.cluster.Status;
import com.pb.spectrum.platform.server.config.core.cluster.ClusterConfigurationManager;
import com.pb.spectrum.platform.server.config.core.cluster.ResourceIdentifier;
import com.pb.spectrum.platform.server.config.core.cluster.ResourceStatusConfigurationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName= "com.pb.spectrum.platform.configuration:manager=ResourceStatusConfigurationManager", description = "Cluster Status Information")
public class ResourceStatusConfigurationManagerImpl implements ResourceStatusConfigurationManager, ClusterListener {

    private static final Logger logger = LoggerFactory.getLogger(ResourceStatusConfigurationManagerImpl.class);
    /**
     * Used only to register and unregister this listener; it must be set before start and stop.
     */
    private ClusterConfigurationManager clusterConfigurationManager;
    /**
     * Holds one ClusterResourceStatus per (type, key, nodeId) identifier, and the queries other
     * than getNodeStatus scan its whole key set.
     */
    private EntityCache<ClusterResourceStatusIdentifier, ClusterResourceStatus> entityCache;

    public void setClusterConfigurationManager(ClusterConfigurationManager clusterConfigurationManager) {
        this.clusterConfigurationManager = clusterConfigurationManager;
    }
    public void setEntityCache(EntityCache<ClusterResourceStatusIdentifier, ClusterResourceStatus> entityCache) {
        this.entityCache = entityCache;
    }

    @Override
    public void setStatus(String type, String key, String nodeId, Date lastModified, Status status, String comments) {
        assert type != null : "type cannot be null";
        assert key != null : "key cannot be null";
        assert nodeId != null : "nodeId cannot be null";
        assert status != null : "status cannot be null";

        ClusterResourceStatusIdentifier id = new ClusterResourceStatusIdentifier(type, key, nodeId);
        ClusterResourceStatus resourceStatus = entityCache.get(id);
        // An update replaces a stored record only when it is strictly newer: with a stored time T,
        // an incoming T is ignored and T+1 replaces it. When a record exists, lastModified must be
        // non-null, because it is compared against the stored time.
        if (resourceStatus == null || lastModified.after(resourceStatus.getLastModified())) {
            // A new record is always built rather than mutating the cached one, so put replaces
            // the entry under the same identifier.
            ClusterResourceStatus newResourceStatus = new ClusterResourceStatus(id, status, lastModified, comments);
            entityCache.put(newResourceStatus);
        }
    }


    public void start() {
        // Listening for Configuration, Transaction and Runtime nodes lets nodeRemoved clear the
        // statuses of any of those node types.
        clusterConfigurationManager.register(this, NodeType.Configuration);
        clusterConfigurationManager.register(this, NodeType.Transaction);
        clusterConfigurationManager.register(this, NodeType.Runtime);
    }

    public void stop() {
        // One call removes this listener for all three node types registered in start.
        clusterConfigurationManager.unregister(this);
    }

    @Override
    @ManagedOperation(description = "Get status for resource for node")
    @ManagedOperationParameters({@ManagedOperationParameter(description = "Type", name = "type"),
            @ManagedOperationParameter(description = "Key", name = "key"),
            @ManagedOperationParameter(description = "Node Id", name = "nodeId")})
    public NodeStatus getNodeStatus(String type, String key, String nodeId) {
        assert type != null : "type cannot be null";
        assert key != null : "key cannot be null";
        assert nodeId != null : "nodeId cannot be null";

        ClusterResourceStatusIdentifier id = new ClusterResourceStatusIdentifier(type, key, nodeId);
        ClusterResourceStatus clusterResourceStatus = entityCache.get(id);
        // A (type, key, node) with no recorded status reports Unknown.
        if (clusterResourceStatus == null) {
            // Comments are null here, while a stored record passes its own comments through
            // unchanged.
            return new NodeStatus(nodeId, Status.Unknown, null);
        }
        return new NodeStatus(nodeId, clusterResourceStatus.getStatus(), clusterResourceStatus.getComments());
    }

    @ManagedOperation(description = "Get statuses for resource by key and type")
    @ManagedOperationParameters({@ManagedOperationParameter(description = "Type", name = "type"),
            @ManagedOperationParameter(description = "Key", name = "key")})
    public ResourceStatus getStatus(String type, String key) {
        assert type != null : "type cannot be null";
        assert key != null : "key cannot be null";

        // Keeps every cached identifier whose type and key both match, giving one NodeStatus per
        // node. With no match the list is empty and the result stays Unknown with empty comments.
        Collection<NodeStatus> nodeStatuses = entityCache.keySet().stream()
                .filter(id -> id.getType().equals(type) && id.getKey().equals(key))
                .map(entityCache::get)
                .map(status -> new NodeStatus(status.getId().getNodeId(),status.getStatus(), status.getComments()))
                .collect(Collectors.toList());
        // The Unknown status is only a placeholder, because calculateStatus overwrites both status
        // and comments from the node list.
        ResourceStatus resourceStatus = new ResourceStatus(type, key, Status.Unknown, nodeStatuses);
        calculateStatus(resourceStatus);
        return resourceStatus;
    }

    @Override
    @ManagedOperation(description = "Return all cluster resource statuses")
    public Map<ResourceIdentifier, ResourceStatus> listAllStatuses() {
        Map<ResourceIdentifier, ResourceStatus> resourceStatusMap = new HashMap<>();
        entityCache.keySet().stream()
                .map(entityCache::get)
                .forEach(status -> {
                    ResourceIdentifier resourceIdentifier = new ResourceIdentifier(status.getId().getType(), status.getId().getKey());
                    // The first record seen for a type and key creates an empty ResourceStatus,
                    // and later records for the same pair add their node status to that instance.
                    ResourceStatus resourceStatus = resourceStatusMap.computeIfAbsent(resourceIdentifier,
                            k -> new ResourceStatus(resourceIdentifier.getType(), resourceIdentifier.getKey(), Status.Unknown, new ArrayList<>()));
                    calculateStatus(resourceStatus);
                    resourceStatus.getNodeStatuses().add(new NodeStatus(status.getId().getNodeId(), status.getStatus(), status.getComments()));
                });
        // Folds each group once all its node statuses have been added, so the returned status
        // reflects every node in the group.
        resourceStatusMap.values().forEach(this::calculateStatus);

        return resourceStatusMap;
    }

    @Override
    @ManagedOperation(description = "Remove statuses for resource by key and type")
    @ManagedOperationParameters({@ManagedOperationParameter(description = "Type", name = "type"),
            @ManagedOperationParameter(description = "Key", name = "key"),
            @ManagedOperationParameter(description = "Node Id", name = "nodeId")})
    public void removeStatus(String type, String key, String nodeId) {
        logger.info("Removing statuses by type and key: {} - {}", type, key);
        // Only entries whose type, key and node id all match are removed. Because equals is called
        // on the stored values, a null argument matches nothing and removes nothing.
        entityCache.keySet().stream()
                .filter(id -> id.getType().equals(type) && id.getKey().equals(key) && id.getNodeId().equals(nodeId))
                .forEach(entityCache::remove);
    }

    @Override
    @ManagedOperation(description = "Remove statuses for resource by nodeId")
    @ManagedOperationParameters(@ManagedOperationParameter(description = "Node Id", name = "nodeId"))
    public void removeNode(String nodeId) {
        logger.info("Removing statuses for node: {}", nodeId);
        // Removes the node's entries across every type and key.
        entityCache.keySet().stream()
                .filter(id -> id.getNodeId().equals(nodeId))
                .forEach(entityCache::remove);
    }

    /**
     * Folds per-node statuses into one resource status. The last node with a non-Available status
     * decides the result: [Available, Starting] and [Starting, Available] both give Starting, because
     * an Available node only sets the status while it is still Unknown. An empty list stays Unknown
     * with empty comments.
     */
    private void calculateStatus(ResourceStatus resourceStatus) {
        Collection<NodeStatus> nodeStatuses = resourceStatus.getNodeStatuses();
        Status status = Status.Unknown;
        StringBuilder comments = new StringBuilder();
        for (NodeStatus node : nodeStatuses) {
            Status nodeStatus = node.getStatus();

            // An Available node never overrides another state, but an earlier Unknown also lets a
            // later Available win: [Starting, Unknown, Available] goes Starting, then Unknown,
            // then Available.
            if (nodeStatus == Status.Available) {
                status = status == Status.Unknown ? Status.Available : status;
            } else if (nodeStatus == Status.Starting) {
                status = Status.Starting;
            } else if (nodeStatus == Status.Unknown) {
                status = Status.Unknown;
            } else {
                // Any status other than Available, Starting or Unknown counts as Unavailable.
                status = Status.Unavailable;
            }
            String comment = node.getComments();
            if (comment != null && !comment.isEmpty()) {
                // Node ids prefix comments only when several nodes are present: nodes n1 with
                // "disk low" and n2 with no comment give "n1: disk low\n", while a single node
                // gives just "disk low\n".
                if(nodeStatuses.size() > 1) {
                    comments.append(node.getNodeId()).append(": ");
                }
                comments.append(comment).append("\n");
            }
        }

        resourceStatus.setStatus(status);
        resourceStatus.setComments(comments.toString());
    }

    @Override
    public void nodeAdded(ClusterNode clusterNode) {
        //nothing
    }

    @Override
    public void nodeRemoved(ClusterNode clusterNode) {
        // Only a removed node clears cached statuses; the other three listener events leave the
        // cache unchanged.
        removeNode(clusterNode.getId());
    }

    @Override
    public void memberAdded(ClusterNode clusterNode) {
        //nothing
    }

    @Override
    public void memberRemoved(ClusterNode clusterNode) {
        //nothing
    }


}
