// Stand-in for the host's field transformer of a channel that renames columns.
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerDefinition;

import java.util.List;

public class ColumnMappingFieldTransformerDefinition extends FieldTransformerDefinition {
    private final List<ColumnMappingDefinition> columnMappingDefinitions;

    public ColumnMappingFieldTransformerDefinition(List<ColumnMappingDefinition> columnMappingDefinitions) {
        super("columnmapping", null);
        this.columnMappingDefinitions = columnMappingDefinitions;
    }

    public List<ColumnMappingDefinition> getColumnMappingDefinitions() {
        return columnMappingDefinitions;
    }
}
