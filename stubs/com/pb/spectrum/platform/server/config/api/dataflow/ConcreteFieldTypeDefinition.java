// Stand-in for the host's field type given by the name of a registered type.
package com.pb.spectrum.platform.server.config.api.dataflow;

public class ConcreteFieldTypeDefinition extends FieldTypeDefinition {
    private final String name;

    public ConcreteFieldTypeDefinition(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
