// Stand-in for the host's API of the system report options.
package com.pb.spectrum.platform.server.config.api.report;

public interface ReportConfigurationProvider {
    ReportConfiguration getSystemReportConfiguration();
}
