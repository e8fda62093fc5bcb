// Stand-in for the host's failure of a cross-flow operation.
package com.pb.spectrum.platform.server.config.api.dataflow;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class FlowConfigurationException extends SpectrumException {
    public FlowConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowConfigurationException(Throwable cause) {
        super(cause);
    }
}
