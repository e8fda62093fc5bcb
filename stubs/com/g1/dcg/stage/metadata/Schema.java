// Stand-in for the stage SDK's schema of a port: its name and fields.
package com.g1.dcg.stage.metadata;

import java.util.List;

public class Schema extends ValueObject {
    private final String name;
    private final List<Field> fields;

    public Schema(String name, List<Field> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }
}
