// Stand-in for the host's stage configuration failure.
package com.pb.spectrum.platform.server.config.api.stage;

import com.pb.spectrum.platform.server.common.api.SpectrumException;

public class StageConfigurationException extends SpectrumException {
    public StageConfigurationException(Throwable cause) {
        super(cause);
    }
}
