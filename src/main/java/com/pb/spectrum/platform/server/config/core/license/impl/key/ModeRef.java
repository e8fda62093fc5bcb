package com.pb.spectrum.platform.server.config.core.license.impl.key;

/**
 * Names a mode of the licence that an action refers to.
 */
public class ModeRef {

    /**
     * Fixed at construction; null is kept as given.
     */
    private final String name;

    public ModeRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
