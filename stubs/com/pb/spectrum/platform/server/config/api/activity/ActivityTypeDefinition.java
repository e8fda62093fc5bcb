// Stand-in for the host's stored activity type.
package com.pb.spectrum.platform.server.config.api.activity;

import java.util.UUID;

public class ActivityTypeDefinition {
    private final String id = UUID.randomUUID().toString();
    private final String name;

    public ActivityTypeDefinition(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
