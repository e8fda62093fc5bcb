/*
 * Tests the cluster configuration manager from two sides of one bean. It is fetched once as the
 * manager that lists nodes and registers listeners, and once as the ClusterNodeListener that
 * receives node and broker events. Node calls (nodeAdded, nodeStatusUpdated, nodeRemoved) change
 * the node lists, and handleEvent applies a broker event to the nodes on that broker. The Recorder
 * listener logs each callback as text, so assertions can compare the exact order of notifications.
 * It is unregistered after each test because the bean is shared.
 */
package com.pb.spectrum.platform.server.config.core.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;
import com.pb.spectrum.platform.server.common.api.cluster.Status;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeListener;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeListener.NodeEvent;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedCollectionFactory;
import com.pb.spectrum.platform.server.config.api.cluster.ClusterListener;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.cluster.impl.ClusterConfigurationManagerImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClusterConfigurationManagerTest {
    private final ClusterConfigurationManager cluster = ServerContext.bean("clusterConfigurationManager", ClusterConfigurationManager.class);
    /**
     * Same bean name as the field above, viewed through its listener interface, so events fed in
     * here change what cluster reports.
     */
    private final ClusterNodeListener host = ServerContext.bean("clusterConfigurationManager", ClusterNodeListener.class);
    private final Recorder recorder = new Recorder();

    @AfterEach
    void unregister() {
        cluster.unregister(recorder);
    }

    @Test
    void nodesAreAddedUpdatedAndRemovedAndListenersAreTold() {
        cluster.register(recorder, NodeType.Transaction);
        ClusterNode node = new ClusterNode("cc-t1", NodeType.Transaction, "cc-broker1");
        host.nodeAdded(node);
        assertTrue(cluster.listNodes(NodeType.Transaction).contains(node));
        // Nodes are listed per type, so a Transaction node does not appear in the Runtime list.
        assertFalse(cluster.listNodes(NodeType.Runtime).contains(node));

        host.nodeStatusUpdated("cc-t1", NodeType.Transaction, Status.Running);
        // The updated status is read back from getNodes by finding the stored entry that equals
        // node.
        assertEquals(Status.Running, cluster.getNodes().stream().filter(node::equals).findFirst().get().getStatus());

        host.nodeRemoved("cc-t1", NodeType.Transaction);
        assertFalse(cluster.getNodes().contains(node));
        // The status update produced no notification; listeners heard only the add and the remove.
        assertEquals(List.of("nodeAdded cc-t1", "nodeRemoved cc-t1"), recorder.calls);
        // Adding the same id a second time throws IllegalStateException. The first add of cc-t2
        // stays in place, and removeNodeId then clears it and returns true.
        assertThrows(IllegalStateException.class, () -> {
            host.nodeAdded(new ClusterNode("cc-t2", NodeType.Transaction, "cc-broker1"));
            host.nodeAdded(new ClusterNode("cc-t2", NodeType.Transaction, "cc-broker1"));
        });
        assertTrue(cluster.removeNodeId("cc-t2"));
        assertTrue(cluster.listNodes(NodeType.Transaction).isEmpty());
    }

    @Test
    void brokerEventsReachTheListenersOnceAndRemoveTheBrokersNodes() {
        cluster.register(recorder, NodeType.Runtime);
        // A second Recorder also listens for Runtime; the expected list below shows that recorder
        // still gets each notification exactly once.
        cluster.register(new Recorder(), NodeType.Runtime);
        host.nodeAdded(new ClusterNode("cc-r1", NodeType.Runtime, "cc-broker2"));
        host.nodeAdded(new ClusterNode("cc-r2", NodeType.Runtime, "cc-broker3"));
        // Drops the entries from the two setup adds, so only the broker events are compared.
        recorder.calls.clear();

        // Traced through the expected list: NodeAdded for cc-broker2 reports nodeAdded for its
        // node cc-r1, and NodeRemoved reports nodeRemoved. MemberRemoved for cc-broker3 reports
        // nodeRemoved and then memberRemoved for cc-r2.
        host.handleEvent(new NodeEvent(NodeEvent.Type.NodeAdded, "cc-broker2"));
        host.handleEvent(new NodeEvent(NodeEvent.Type.NodeRemoved, "cc-broker2"));
        host.handleEvent(new NodeEvent(NodeEvent.Type.MemberRemoved, "cc-broker3"));
        assertEquals(List.of("nodeAdded cc-r1", "nodeRemoved cc-r1", "nodeRemoved cc-r2", "memberRemoved cc-r2"), recorder.calls);
        // Both broker removals also drop their nodes from the manager.
        assertTrue(cluster.getNodes().stream().noneMatch(n -> n.getId().startsWith("cc-r")));
    }

    @Test
    void brokerEventsRemoveTheNodesOfATypeWithoutListeners() {
        // A fresh instance with no listeners, wired by hand: collection factory first, then start,
        // then node calls and events.
        ClusterConfigurationManagerImpl bare = new ClusterConfigurationManagerImpl();
        bare.setCollectionFactory(new DistributedCollectionFactory());
        bare.start();
        bare.nodeAdded(new ClusterNode("cc-b1", NodeType.Runtime, "cc-broker4"));
        bare.nodeAdded(new ClusterNode("cc-b2", NodeType.Transaction, "cc-broker5"));
        bare.handleEvent(new NodeEvent(NodeEvent.Type.NodeRemoved, "cc-broker4"));
        bare.handleEvent(new NodeEvent(NodeEvent.Type.MemberRemoved, "cc-broker5"));
        // Both kinds of broker removal drop the nodes even though no listener is registered for
        // either type.
        assertTrue(bare.getNodes().isEmpty());
    }

    /**
     * Records each callback as its method name plus the node id, in call order, so a whole
     * sequence can be compared as one list.
     */
    private static class Recorder implements ClusterListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void nodeAdded(ClusterNode clusterNode) {
            calls.add("nodeAdded " + clusterNode.getId());
        }

        @Override
        public void nodeRemoved(ClusterNode clusterNode) {
            calls.add("nodeRemoved " + clusterNode.getId());
        }

        @Override
        public void memberAdded(ClusterNode clusterNode) {
            calls.add("memberAdded " + clusterNode.getId());
        }

        @Override
        public void memberRemoved(ClusterNode clusterNode) {
            calls.add("memberRemoved " + clusterNode.getId());
        }
    }
}
