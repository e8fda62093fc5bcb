// Stand-in for the host's connection type with the permissions the current user holds on it.
package com.pb.spectrum.platform.server.config.api.connection;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

public class ResourceConnectionSecurableType implements Serializable {
    private final ResourceConnectionType resourceConnectionType;
    private Set<String> permissions;

    public ResourceConnectionSecurableType(ResourceConnectionType resourceConnectionType) {
        this.resourceConnectionType = resourceConnectionType;
    }

    public ResourceConnectionType getResourceConnectionType() {
        return resourceConnectionType;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceConnectionSecurableType
                && Objects.equals(resourceConnectionType, ((ResourceConnectionSecurableType) o).resourceConnectionType)
                && Objects.equals(permissions, ((ResourceConnectionSecurableType) o).permissions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceConnectionType, permissions);
    }
}
