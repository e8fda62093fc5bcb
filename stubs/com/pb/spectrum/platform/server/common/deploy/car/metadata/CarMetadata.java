// Stand-in for the host's description of a module archive (CAR): its name and product group.
package com.pb.spectrum.platform.server.common.deploy.car.metadata;

public class CarMetadata {
    private final String name;
    private final String productGroup;

    public CarMetadata(String name, String productGroup) {
        this.name = name;
        this.productGroup = productGroup;
    }

    public String getName() {
        return name;
    }

    public String getProductGroup() {
        return productGroup;
    }
}
