// Stand-in for the host's product-resource identifier: product, module and resource name.
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;
import java.util.Objects;

public class ProductResourceIdentifier implements Serializable {
    private final String product;
    private final String module;
    private final String name;

    public ProductResourceIdentifier(String product, String module, String name) {
        this.product = product;
        this.module = module;
        this.name = name;
    }

    public String getProduct() {
        return product;
    }

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProductResourceIdentifier i && Objects.equals(product, i.product)
                && Objects.equals(module, i.module) && Objects.equals(name, i.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, module, name);
    }

    @Override
    public String toString() {
        return product + "/" + module + "/" + name;
    }
}
