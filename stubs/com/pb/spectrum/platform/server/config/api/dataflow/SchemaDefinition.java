// Stand-in for the host's record schema of a dataflow input or output: its fields.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;
import java.util.List;

public class SchemaDefinition implements Serializable {
    private final List<FieldDefinition> fields;

    public SchemaDefinition(List<FieldDefinition> fields) {
        this.fields = fields;
    }

    public List<FieldDefinition> getFields() {
        return fields;
    }
}
