// Stand-in for the host's stored stage type.
package com.pb.spectrum.platform.server.config.api.stage;

import java.util.UUID;

public class StageTypeDefinition {
    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final boolean paletteItem;
    private final boolean builtIn;

    public StageTypeDefinition(String name, boolean paletteItem, boolean builtIn) {
        this.name = name;
        this.paletteItem = paletteItem;
        this.builtIn = builtIn;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** False for a stage made from a dataflow. */
    public boolean isBuiltIn() {
        return builtIn;
    }
}
