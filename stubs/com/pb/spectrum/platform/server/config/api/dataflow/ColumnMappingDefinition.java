// Stand-in for the host's renaming of one column: the original and the new name.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.Serializable;

public class ColumnMappingDefinition implements Serializable {
    private final String originalName;
    private final String newName;

    public ColumnMappingDefinition(String originalName, String newName) {
        this.originalName = originalName;
        this.newName = newName;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getNewName() {
        return newName;
    }
}
