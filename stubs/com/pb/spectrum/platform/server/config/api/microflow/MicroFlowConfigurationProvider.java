// Stand-in for the host's MicroFlow settings API.
package com.pb.spectrum.platform.server.config.api.microflow;

public interface MicroFlowConfigurationProvider {
    MicroFlowConfiguration getMicroFlowConfiguration();
}
