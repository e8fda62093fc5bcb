package com.pb.spectrum.platform.server.config.core.license.impl.key;

/**
 * Names a module of the licence that an action refers to.
 */
public class ModuleRef {

    /**
     * Fixed at construction; null is kept as given.
     */
    private final String name;

    public ModuleRef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
