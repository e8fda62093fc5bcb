/*
 * An immutable composite key made of resource type, resource key and node id, with value equality
 * over all three, so it can key a hash map or cache.
 */
package com.pb.spectrum.platform.server.config.core.cluster.impl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Cache key of one node's status for a resource: the resource type and key and the node id.
 */
public class ClusterResourceStatusIdentifier implements Serializable {

    private final String type;
    private final String key;
    private final String nodeId;

    public ClusterResourceStatusIdentifier(String type, String key, String nodeId) {
        this.type = type;
        this.key = key;
        this.nodeId = nodeId;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getNodeId() {
        return nodeId;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if (!(o instanceof ClusterResourceStatusIdentifier)) {
            return false;
        }
        ClusterResourceStatusIdentifier other = (ClusterResourceStatusIdentifier) o;
        // Identifiers that differ only in node are unequal, e.g. Job:DF1@n1 and Job:DF1@n2;
        // Objects.equals treats two nulls in the same field as equal.
        return Objects.equals(type, other.type) && Objects.equals(key, other.key) && Objects.equals(nodeId, other.nodeId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps equal identifiers in the
        // same hash bucket.
        return Objects.hash(type, key, nodeId);
    }

    @Override
    public String toString() {
        // Renders as type:key@nodeId, e.g. Job:DF1@node1; a null part prints as the text null.
        return type + ":" + key + "@" + nodeId;
    }
}
