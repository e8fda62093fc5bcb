// Stand-in for the host's resource-connection metadata entity handed to metadata persisters.
package com.pb.spectrum.api.metadata.connection.config;

import com.pb.spectrum.api.metadata.connection.ResourceConnectionType;

import java.io.Serializable;
import java.util.Map;

public class ResourceConnectionInfo implements Serializable {
    private final String id;
    private final String name;
    private final ResourceConnectionType type;
    private final Map<String, Serializable> options;

    public ResourceConnectionInfo(String id, String name, ResourceConnectionType type, Map<String, Serializable> options) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    public Map<String, Serializable> getOptions() {
        return options;
    }
}
