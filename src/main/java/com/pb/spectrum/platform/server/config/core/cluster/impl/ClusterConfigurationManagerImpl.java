/*
 * Tracks cluster nodes in a distributed map keyed by node id and type, and tells the
 * ClusterListeners registered for a node's type when nodes join or leave. Direct node callbacks
 * change the map one node at a time. handleEvent sends broker-level NodeEvents to one of four
 * strategies, each acting on every node whose broker id matches the event. start() must run before
 * any callback, because it creates the map and fills the handler table. Changing methods
 * synchronize on this instance; getNodes and listNodes read the map without that lock.
 */
package com.pb.spectrum.platform.server.config.core.cluster.impl;

import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;
import com.pb.spectrum.platform.server.common.api.cluster.Status;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeListener;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedCollectionFactory;
import com.pb.spectrum.platform.server.config.api.cluster.ClusterListener;
import com.pb.spectrum.platform.server.config.core.cluster.ClusterConfigurationManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.configuration" + ":manager=ClusterConfigurationManager",
                 description = "Cluster Configuration Manager")
public class ClusterConfigurationManagerImpl implements ClusterConfigurationManager, ClusterNodeListener {

    private static final Logger logger = LoggerFactory.getLogger(ClusterConfigurationManagerImpl.class);

    /**
     * The distributed map is created under this name through the injected factory.
     */
    private static final String BROKER_CLUSTER_NODES = "clusterNodes";
    private static final String DELIMITER = "/";

    private DistributedCollectionFactory collectionFactory;
    /**
     * Keys come from key(), so one node id may appear once per NodeType.
     */
    private Map<String, ClusterNode> clusterNodes;

    /**
     * The outer map is synchronized, but the inner sets are plain HashSets; they are changed only
     * inside this class's synchronized methods.
     */
    private Map<NodeType, Set<ClusterListener>> clusterListeners = Collections.synchronizedMap(new HashMap<>());

    /**
     * Filled once in start(); event types with no entry are ignored by handleEvent.
     */
    private Map<NodeEvent.Type, EventHandler> eventHandlers = new HashMap<>();

    public void setCollectionFactory(DistributedCollectionFactory collectionFactory) {
        this.collectionFactory = collectionFactory;
    }

    public void start() {
        clusterNodes = this.collectionFactory.createMap(BROKER_CLUSTER_NODES);

        eventHandlers.put(NodeEvent.Type.NodeAdded, new NodeAddedStrategy());
        eventHandlers.put(NodeEvent.Type.NodeRemoved, new NodeRemovedStrategy());
        eventHandlers.put(NodeEvent.Type.MemberAdded, new MemberAddedStrategy());
        eventHandlers.put(NodeEvent.Type.MemberRemoved, new MemberRemovedStrategy());
    }

    @Override
    public synchronized void nodeAdded(ClusterNode clusterNode) {
        // Java assertions are checked only when enabled with -ea, so a null may otherwise fail
        // later with a NullPointerException.
        assert clusterNode != null : "clusterNode cannot be null";
        logger.info("Node registered: {}", clusterNode);
        ClusterNode existingClusterNode = clusterNodes.get(key(clusterNode.getId(), clusterNode.getType()));
        // A second add with the same id and type throws, while the same id with a different type
        // is stored under a separate key.
        if (existingClusterNode != null) {
            throw new IllegalStateException("ClusterNode already exists");
        }
        // The node is stored before listeners are called, so a listener that reads the map already
        // sees it.
        clusterNodes.put(key(clusterNode.getId(), clusterNode.getType()), clusterNode);
        // computeIfAbsent leaves an empty set for a type with no listeners, so forEach simply does
        // nothing.
        clusterListeners.computeIfAbsent(clusterNode.getType(), k -> new HashSet<>()).forEach(
                clusterListener -> clusterListener.nodeAdded(clusterNode));
    }

    @Override
    public synchronized void nodeStatusUpdated(String nodeId, NodeType type, Status status) {
        assert nodeId != null : "nodeId cannot be null";
        assert status != null : "status cannot be null";
        ClusterNode clusterNode = clusterNodes.get(key(nodeId, type));
        logger.info("Node status updated: {}", clusterNode);
        // Updates for unknown nodes are dropped, after the log line above has printed null.
        if (clusterNode == null) {
            return;
        }
        clusterNode.setStatus(status);
        // Writes the node back under the same key so the new status is stored in the map, not only
        // on the fetched object.
        clusterNodes.put(key(clusterNode.getId(), clusterNode.getType()), clusterNode);
    }

    @Override
    public synchronized void nodeRemoved(String nodeId, NodeType type) {
        assert nodeId != null : "nodeId cannot be null";
        ClusterNode clusterNode = clusterNodes.get(key(nodeId, type));
        if (clusterNode == null) {
            return;
        }
        logger.info("Node unregistered: {}", clusterNode);
        // Listeners are told before the entry is removed, so during their callback the node can
        // still be found in the map.
        clusterListeners.computeIfAbsent(clusterNode.getType(), k -> new HashSet<>()).forEach(
                clusterListener -> clusterListener.nodeRemoved(clusterNode));
        clusterNodes.remove(key(clusterNode.getId(), clusterNode.getType()));
    }

    @ManagedOperation(description = "Remove the id of a node that has become inactive in the cluster. "
            + "WARNING: Removing the id of an active node will make the cluster unstable.")
    @ManagedOperationParameters({ @ManagedOperationParameter(
                                          name = "id",
                                          description = "id of the node that is no longer an active part of the cluster.") })
    @Override
    public boolean removeNodeId(String id) {

        // Removes the id under each of these three types; a type with no entry is skipped by
        // nodeRemoved's null check.
        NodeType[] nodeTypes = {NodeType.Runtime, NodeType.Transaction, NodeType.Configuration};
        for (int i = 0; i < nodeTypes.length; i++) {
            this.nodeRemoved(id, nodeTypes[i]);
        }

        // Always true, even when no entry matched the id.
        return true;

    }

    @ManagedAttribute(description = "List of ClusterNodes")
    @Override
    public Collection<ClusterNode> getNodes() {
        return clusterNodes.values();
    }

    @ManagedOperation(description = "List ClusterNodes by type")
    @Override
    public Collection<ClusterNode> listNodes(NodeType nodeType) {
        assert nodeType != null : "nodeType cannot be null";
        // Filters by type into a new set that is separate from the map's values.
        return clusterNodes.values().stream().filter(node -> node.getType() == nodeType).collect(Collectors.toSet());
    }

    @Override
    public synchronized void register(ClusterListener clusterListener, NodeType nodeType) {
        // Adding the same listener twice for one type has no effect because the set removes
        // duplicates; one listener may be registered under several types.
        Collection<ClusterListener> listeners = clusterListeners.computeIfAbsent(nodeType, k -> new HashSet<>());
        listeners.add(clusterListener);
    }

    @Override
    public synchronized void unregister(ClusterListener clusterListener) {
        assert clusterListener != null : "clusterListener cannot be null";
        // Removes the listener from every type's set, so a single call undoes all of its
        // registrations.
        clusterListeners.values().forEach(listeners -> listeners.remove(clusterListener));
    }

    @Override
    public synchronized void handleEvent(NodeEvent event) {
        // Before start() the table is empty, so every event is ignored.
        EventHandler eventHandler = eventHandlers.get(event.getType());
        if (eventHandler != null) {
            eventHandler.handleEvent(event);
        }
    }

    /**
     * Each implementation handles one NodeEvent type and is reached only through handleEvent,
     * which already holds this instance's lock.
     */
    interface EventHandler {
        void handleEvent(NodeEvent event);
    }

    /**
     * Notifies listeners that the nodes connected to that broker were added
     */
    class NodeAddedStrategy implements EventHandler {
        public void handleEvent(NodeEvent event) {

            assert event.getBrokerId() != null : "nodeType cannot be null";

            // Announces existing map entries again and leaves the map itself unchanged.
            clusterNodes.values().stream().filter(node -> node.getBrokerId().equals(event.getBrokerId()))
                    .forEach(node -> {
                        clusterListeners.computeIfAbsent(node.getType(), k -> new HashSet<>()).forEach(
                                clusterListener -> {
                                    clusterListener.nodeAdded(node);
                                });
                    });
        }
    }

    /**
     * Nodes connected to that broker will be removed from nodes and listeners notified
     */
    class NodeRemovedStrategy implements EventHandler {
        public void handleEvent(NodeEvent event) {

            assert event.getBrokerId() != null : "nodeType cannot be null";

            // Each matching node goes through the same path as a direct removal, including the
            // notice to its type's listeners.
            clusterNodes.values().stream().filter(node -> node.getBrokerId().equals(event.getBrokerId()))
                    .forEach(node -> {
                        // nodeRemoved tells every listener of the node's type, then removes it.
                        nodeRemoved(node.getId(), node.getType());
                    });

        }
    }

    /**
     * Notifies listeners that the nodes connected to that broker as a client were added
     */
    class MemberAddedStrategy implements EventHandler {
        public void handleEvent(NodeEvent event) {

            assert event.getBrokerId() != null : "nodeType cannot be null";

            // Same broker filter as NodeAddedStrategy, but listeners get memberAdded instead of
            // nodeAdded, and the map is unchanged.
            clusterNodes.values().stream().filter(node -> node.getBrokerId().equals(event.getBrokerId()))
                    .forEach(node -> {
                        clusterListeners.computeIfAbsent(node.getType(), k -> new HashSet<>()).forEach(
                                clusterListener -> {
                                    clusterListener.memberAdded(node);
                                });
                    });
        }
    }

    /**
     * Nodes connected to that broker as a client will be removed from nodes and listeners notified
     */
    class MemberRemovedStrategy implements EventHandler {
        public void handleEvent(NodeEvent event) {

            assert event.getBrokerId() != null : "nodeType cannot be null";

            clusterNodes.values().stream().filter(node -> node.getBrokerId().equals(event.getBrokerId()))
                    .forEach(node -> {
                        // The node is removed once, whether or not its type has listeners.
                        nodeRemoved(node.getId(), node.getType());
                        // Listeners of the node's type therefore receive nodeRemoved and then
                        // memberRemoved for the same node, and by the time memberRemoved runs the
                        // node is already gone from the map.
                        clusterListeners.computeIfAbsent(node.getType(), k -> new HashSet<>()).forEach(
                                clusterListener -> {
                                    clusterListener.memberRemoved(node);
                                });
                    });

        }
    }

    private String key(String nodeId, NodeType nodeType) {
        // For example, id "n1" with type Runtime gives "n1/" followed by the type's string form,
        // so Runtime and Transaction entries for "n1" get separate keys.
        return nodeId + DELIMITER + nodeType;
    }

}
