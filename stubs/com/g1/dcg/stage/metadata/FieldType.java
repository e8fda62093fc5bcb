// Stand-in for the stage SDK's type of a field: the registered type name it refers to.
package com.g1.dcg.stage.metadata;

public abstract class FieldType extends ValueObject {
    private final String name;

    protected FieldType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return getClass().getSimpleName() + ":" + name;
    }
}
