// Stand-in for the stage SDK's field of a schema: its name and type.
package com.g1.dcg.stage.metadata;

public class Field extends ValueObject {
    private final String name;
    private FieldType type;

    public Field(String name) {
        this.name = name;
    }

    public Field(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }

    public FieldType getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
