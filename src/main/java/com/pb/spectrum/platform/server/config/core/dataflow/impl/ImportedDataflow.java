/*
 * A mutable bean that pairs a dataflow definition with its exposed flag; the marshaller writes
 * both values and the unmarshaller fills them back in.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;

/**
 * A dataflow as exported and imported: the definition and whether it is exposed.
 */
public class ImportedDataflow {
    private boolean exposed;
    private DataflowVersionDefinition dataflow;

    /**
     * Derived from the definition rather than stored, so it is null until setDataflow gives a
     * non-null definition.
     */
    public String getName() {
        return dataflow != null ? dataflow.getName() : null;
    }

    public boolean isExposed() {
        return exposed;
    }

    public void setExposed(boolean exposed) {
        this.exposed = exposed;
    }

    public DataflowVersionDefinition getDataflow() {
        return dataflow;
    }

    public void setDataflow(DataflowVersionDefinition dataflow) {
        this.dataflow = dataflow;
    }
}
