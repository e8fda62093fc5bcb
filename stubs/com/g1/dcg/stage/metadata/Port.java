// Stand-in for the stage SDK's port of a stage: its name, whether it must be connected, and its schema.
package com.g1.dcg.stage.metadata;

public class Port extends ValueObject {
    private final String name;
    private final boolean optional;
    private Schema schema;

    public Port(String name, boolean optional) {
        this.name = name;
        this.optional = optional;
    }

    public String getName() {
        return name;
    }

    public boolean isOptional() {
        return optional;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }
}
