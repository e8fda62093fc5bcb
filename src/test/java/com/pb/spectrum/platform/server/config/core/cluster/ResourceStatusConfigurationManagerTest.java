/*
 * Checks how the resource status manager rolls per-node statuses up into one status per resource,
 * keyed by resource type and name. setStatus records a node's status with a timestamp, and
 * getStatus and listAllStatuses give the rolled-up view. Removing a status or a node changes that
 * roll-up, including a node removed through the cluster listener.
 */
package com.pb.spectrum.platform.server.config.core.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeListener;
import com.pb.spectrum.platform.server.config.api.cluster.ResourceStatus;
import com.pb.spectrum.platform.server.config.api.cluster.Status;
import com.pb.spectrum.platform.server.config.core.ServerContext;

import java.util.Date;

import org.junit.jupiter.api.Test;

class ResourceStatusConfigurationManagerTest {
    private final ResourceStatusConfigurationManager statuses = ServerContext.bean("resourceStatusConfigurationManager", ResourceStatusConfigurationManager.class);
    /**
     * Cluster node events are fed through this bean, and the assertions below show that removing a
     * node there drops its statuses here.
     */
    private final ClusterNodeListener cluster = ServerContext.bean("clusterConfigurationManager", ClusterNodeListener.class);

    @Test
    void statusesPerNodeAreRolledUpPerResource() {
        Date t1 = new Date(1000);
        statuses.setStatus("productResource", "rs1", "rs-n1", t1, Status.Available, "");
        statuses.setStatus("productResource", "rs1", "rs-n2", t1, Status.Unavailable, "disk full");
        // The timestamp 500 is older than the 1000 already stored for rs-n2, so this Available
        // update is ignored and rs-n2 stays Unavailable.
        statuses.setStatus("productResource", "rs1", "rs-n2", new Date(500), Status.Available, "older");

        assertEquals(Status.Unavailable, statuses.getNodeStatus("productResource", "rs1", "rs-n2").getStatus());
        ResourceStatus status = statuses.getStatus("productResource", "rs1");
        // One Unavailable node makes the whole resource Unavailable, even though rs-n1 reports
        // Available.
        assertEquals(Status.Unavailable, status.getStatus());
        // Node comments are joined as node id, colon, comment and newline; rs-n1's empty comment
        // adds nothing.
        assertEquals("rs-n2: disk full\n", status.getComments());
        ResourceStatus listed = statuses.listAllStatuses().get(new ResourceIdentifier("productResource", "rs1"));
        assertEquals(Status.Unavailable, listed.getStatus());
        assertEquals(2, listed.getNodeStatuses().size());

        // Adding and then removing rs-n2 as a cluster node drops its status, which leaves only
        // rs-n1's Available.
        cluster.nodeAdded(new ClusterNode("rs-n2", NodeType.Runtime, "rs-broker"));
        cluster.nodeRemoved("rs-n2", NodeType.Runtime);
        assertEquals(Status.Available, statuses.getStatus("productResource", "rs1").getStatus());

        statuses.removeStatus("productResource", "rs1", "rs-n1");
        // With no node statuses left, both the resource and the node report Unknown, and the
        // resource leaves the full listing.
        assertEquals(Status.Unknown, statuses.getStatus("productResource", "rs1").getStatus());
        assertEquals(Status.Unknown, statuses.getNodeStatus("productResource", "rs1", "rs-n1").getStatus());
        assertFalse(statuses.listAllStatuses().containsKey(new ResourceIdentifier("productResource", "rs1")));
    }

    @Test
    void rollUpDoesNotDependOnTheOrderOfTheNodes() {
        Date t = new Date();
        // Which node reports Starting alternates (n1 for even i, n2 for odd i), so Starting
        // winning over Available is checked in both node orders.
        for (int i = 0; i < 4; i++) {
            statuses.setStatus("order", "r" + i, "n1", t, i % 2 == 0 ? Status.Starting : Status.Available, null);
            statuses.setStatus("order", "r" + i, "n2", t, i % 2 == 0 ? Status.Available : Status.Starting, null);
            assertEquals(Status.Starting, statuses.getStatus("order", "r" + i).getStatus(), "r" + i);
            assertEquals(Status.Starting, statuses.listAllStatuses().get(new ResourceIdentifier("order", "r" + i)).getStatus());
        }
        // A timestamp one millisecond newer is accepted, so both nodes of r0 are now Available.
        statuses.setStatus("order", "r0", "n1", new Date(t.getTime() + 1), Status.Available, null);
        assertEquals(Status.Available, statuses.getStatus("order", "r0").getStatus());
        // Removing both nodes clears every resource of type order from the listing.
        statuses.removeNode("n1");
        statuses.removeNode("n2");
        assertTrue(statuses.listAllStatuses().keySet().stream().noneMatch(id -> id.getType().equals("order")));
    }
}
