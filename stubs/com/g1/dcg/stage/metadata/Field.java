// Stand-in for the stage SDK's field of a schema: its name.
package com.g1.dcg.stage.metadata;

import java.io.Serializable;

public class Field implements Serializable {
    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
