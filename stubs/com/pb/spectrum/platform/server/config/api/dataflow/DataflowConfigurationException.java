// Stand-in for the host's dataflow configuration failure.
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class DataflowConfigurationException extends SpectrumException {
    public DataflowConfigurationException(String message) {
        super(message);
    }

    public DataflowConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataflowConfigurationException(Throwable cause) {
        super(cause);
    }
}
