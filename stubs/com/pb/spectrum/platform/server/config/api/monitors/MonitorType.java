// Stand-in for the host's kinds of runtime monitor.
package com.pb.spectrum.platform.server.config.api.monitors;

public enum MonitorType {
    StageUsage, ServiceRequest
}
