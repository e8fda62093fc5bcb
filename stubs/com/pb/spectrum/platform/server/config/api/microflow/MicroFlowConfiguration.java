// Stand-in for the host's MicroFlow settings handed to the runtime.
package com.pb.spectrum.platform.server.config.api.microflow;

public class MicroFlowConfiguration {
    private final boolean failJobOnMicroFlowException;
    private final boolean summaryLoggingEnabled;
    private final boolean detailLoggingEnabled;

    public MicroFlowConfiguration(boolean failJobOnMicroFlowException, boolean summaryLoggingEnabled, boolean detailLoggingEnabled) {
        this.failJobOnMicroFlowException = failJobOnMicroFlowException;
        this.summaryLoggingEnabled = summaryLoggingEnabled;
        this.detailLoggingEnabled = detailLoggingEnabled;
    }

    public boolean isFailJobOnMicroFlowException() {
        return failJobOnMicroFlowException;
    }

    public boolean isSummaryLoggingEnabled() {
        return summaryLoggingEnabled;
    }

    public boolean isDetailLoggingEnabled() {
        return detailLoggingEnabled;
    }
}
