// Stand-in for the host's API controlled entity: an entity under access control.
package com.pb.spectrum.api.security;

import java.io.Serializable;

public class ControlledEntity implements Serializable {
    private final String type;
    private final String id;
    private final boolean childEntitiesAllowed;

    public ControlledEntity(String type, String id, boolean childEntitiesAllowed) {
        this.type = type;
        this.id = id;
        this.childEntitiesAllowed = childEntitiesAllowed;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public boolean isChildEntitiesAllowed() {
        return childEntitiesAllowed;
    }
}
