// Stand-in for the host's product of product resources: a name and a display label.
package com.pb.spectrum.platform.server.config.api.resource;

import java.io.Serializable;

public class ProductResourceProduct implements Serializable {
    private final String name;
    private String label;

    public ProductResourceProduct(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
