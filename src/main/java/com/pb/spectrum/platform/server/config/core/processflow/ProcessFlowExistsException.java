package com.pb.spectrum.platform.server.config.core.processflow;

import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;

/**
 * A process flow with that key already exists.
 */
public class ProcessFlowExistsException extends ProcessFlowConfigurationException {
    /**
     * The key appears in brackets, e.g. key abc gives "Process flow [abc] already exists".
     */
    public ProcessFlowExistsException(String key) {
        super("Process flow [" + key + "] already exists");
    }
}
