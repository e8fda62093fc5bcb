// Stand-in for the host's lineage entity of a stage type, handed to its metadata persisters.
package com.pb.spectrum.platform.server.config.persistence.api.stage;

import java.io.Serializable;

public class StageTypeInfo implements Serializable {
    private final String id;
    private final String name;

    public StageTypeInfo(String id, String name) {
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
