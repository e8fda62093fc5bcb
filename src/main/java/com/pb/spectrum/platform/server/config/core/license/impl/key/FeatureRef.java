package com.pb.spectrum.platform.server.config.core.license.impl.key;

/**
 * Names a feature of the licence that an action refers to.
 */
public class FeatureRef {

    /**
     * Fixed at construction; null is kept as given.
     */
    private final String name;

    public FeatureRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
