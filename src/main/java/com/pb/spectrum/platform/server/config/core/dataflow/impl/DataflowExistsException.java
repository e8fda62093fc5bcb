/*
 * Reports a dataflow name clash, and the constructor builds the message from the name, e.g.
 * Dataflow [DF1] already exists.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.impl;

import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;

/**
 * A dataflow of that name already exists.
 */
public class DataflowExistsException extends DataflowConfigurationException {
    public DataflowExistsException(String name) {
        super("Dataflow [" + name + "] already exists");
    }
}
