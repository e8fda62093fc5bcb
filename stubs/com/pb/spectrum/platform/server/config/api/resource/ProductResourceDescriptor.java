// Stand-in for the host's product-resource descriptor: a resource name, equal by name.
package com.pb.spectrum.platform.server.config.api.resource;

import java.util.Objects;

public class ProductResourceDescriptor {
    private final String name;

    public ProductResourceDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProductResourceDescriptor d && Objects.equals(name, d.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
