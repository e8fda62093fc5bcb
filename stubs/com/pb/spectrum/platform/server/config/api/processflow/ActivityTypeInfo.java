// Stand-in for the host's lineage entity of an activity type, handed to its metadata persisters.
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.Serializable;

public class ActivityTypeInfo implements Serializable {
    private final String id;
    private final String name;

    public ActivityTypeInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
