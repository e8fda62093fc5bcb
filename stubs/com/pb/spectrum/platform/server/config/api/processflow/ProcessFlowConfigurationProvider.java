// Stand-in for the host's process-flow API (its members are declared by the core's manager).
package com.pb.spectrum.platform.server.config.api.processflow;

public interface ProcessFlowConfigurationProvider {
}
