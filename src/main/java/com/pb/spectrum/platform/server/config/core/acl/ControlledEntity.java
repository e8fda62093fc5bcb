package com.pb.spectrum.platform.server.config.core.acl;

/**
 * An entity under access control: its type, its id and whether it can have child entities.
 */
public class ControlledEntity extends com.pb.spectrum.api.security.ControlledEntity {

    /**
     * Adds no state or behaviour and passes all three arguments up unchanged.
     */
    public ControlledEntity(String type, String id, boolean childEntitiesAllowed) {
        super(type, id, childEntitiesAllowed);
    }
}
