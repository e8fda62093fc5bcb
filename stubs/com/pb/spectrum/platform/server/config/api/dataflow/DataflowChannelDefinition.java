// Stand-in for the host's channel of a dataflow definition, joining two ports, with the field
// transformers applied on it.
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataflowChannelDefinition implements Serializable {
    private final List<FieldTransformerDefinition> fieldTransformers = new ArrayList<>();

    public List<FieldTransformerDefinition> getFieldTransformers() {
        return fieldTransformers;
    }
}
