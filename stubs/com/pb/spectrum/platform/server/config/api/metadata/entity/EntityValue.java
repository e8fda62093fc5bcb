// Stand-in for the host's entity listed by the browser: id, label and type name.
package com.pb.spectrum.platform.server.config.api.metadata.entity;

import java.io.Serializable;

public class EntityValue implements Serializable {
    private final Serializable id;
    private final Serializable label;
    private final String type;

    public EntityValue(Serializable id, Serializable label, String type) {
        this.id = id;
        this.label = label;
        this.type = type;
    }

    public Serializable getId() {
        return id;
    }

    public Serializable getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }
}
