package com.pb.spectrum.platform.server.config.core.cluster;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a resource by its type and key, without the node; equal identifiers group the statuses
 * of one resource.
 */
public class ResourceIdentifier implements Serializable {

    private final String type;
    private final String key;

    public ResourceIdentifier(String type, String key) {
        this.type = type;
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    /**
     * The node is left out of equality, so statuses for one type and key from any node group
     * together. Two null parts compare equal.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and also accepts subclasses.
        if (!(o instanceof ResourceIdentifier)) {
            return false;
        }
        ResourceIdentifier other = (ResourceIdentifier) o;
        return Objects.equals(type, other.type) && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, key);
    }

    @Override
    public String toString() {
        // For example, type "job" and key "DF1" give "job:DF1". A null part prints as "null".
        return type + ":" + key;
    }
}
