// Stand-in for the host's process-flow configuration failure.
package com.pb.spectrum.platform.server.config.api.processflow;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class ProcessFlowConfigurationException extends SpectrumException {
    public ProcessFlowConfigurationException(String message) {
        super(message);
    }

    public ProcessFlowConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessFlowConfigurationException(Throwable cause) {
        super(cause);
    }
}
