package com.pb.spectrum.platform.server.config.core.license.impl.key;

/**
 * Names a restriction of a mode by its type name.
 */
public class RestrictionRef {

    /**
     * Fixed at construction; null is kept as given.
     */
    private final String type;

    public RestrictionRef(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
