// Stand-in for the host's resource-connection type: the connection factory class and the type's
// name; equal when both are.
package com.pb.spectrum.api.metadata.connection;

import java.io.Serializable;
import java.util.Objects;

public class ResourceConnectionType implements Serializable {
    private final String type;
    private final String name;

    public ResourceConnectionType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceConnectionType && Objects.equals(type, ((ResourceConnectionType) o).type)
                && Objects.equals(name, ((ResourceConnectionType) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return type + ":" + name;
    }
}
