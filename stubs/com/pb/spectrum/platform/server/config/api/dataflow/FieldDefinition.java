// Stand-in for the host's field of a record schema: its name and type.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class FieldDefinition implements Serializable {
    private final String name;
    private final FieldTypeDefinition type;

    public FieldDefinition(String name, FieldTypeDefinition type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public FieldTypeDefinition getType() {
        return type;
    }
}
