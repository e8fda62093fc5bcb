// Stand-in for the host's description of one input or output of an activity.
package com.pb.spectrum.platform.server.config.api.processflow;

public class ActivityLocationMetadata {
    private final String name;

    public ActivityLocationMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
