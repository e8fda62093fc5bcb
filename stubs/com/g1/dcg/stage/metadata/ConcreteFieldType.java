// Stand-in for the stage SDK's field type of a single value of a registered type.
package com.g1.dcg.stage.metadata;

public class ConcreteFieldType extends FieldType {
    public ConcreteFieldType(String name) {
        super(name);
    }
}
