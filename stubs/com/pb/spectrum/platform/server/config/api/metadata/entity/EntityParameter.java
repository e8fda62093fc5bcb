// Stand-in for the host's entity query: the type name and an optional id value.
package com.pb.spectrum.platform.server.config.api.metadata.entity;

public class EntityParameter {
    private final String type;
    private final String value;

    public EntityParameter(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
