// Stand-in for the host's description of one option a resource connection takes.
package com.pb.spectrum.platform.server.config.api.connection;

import java.io.Serializable;

public class PropertyMetadata implements Serializable {
    private final String name;

    public PropertyMetadata(String name) {
        this.name = name;
    }
}
