// Stand-in for the host's monitor settings: which monitors are on and which flows they cover.
package com.pb.spectrum.platform.server.config.api.monitors;

import com.pb.spectrum.api.persistence.Id;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class MonitorConfiguration implements Serializable {
    public static final String ALL_FLOWS = "*";

    @Id
    private String id;
    private Set<String> includedFlows = new HashSet<>();
    private final Set<MonitorType> enabledMonitors = EnumSet.noneOf(MonitorType.class);
    private boolean previewMonitorEnabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<String> getIncludedFlows() {
        return includedFlows;
    }

    public void setIncludedFlows(Set<String> includedFlows) {
        this.includedFlows = includedFlows;
    }

    public Set<MonitorType> getEnabledMonitors() {
        return enabledMonitors;
    }

    public boolean isEnabled(MonitorType monitor) {
        return enabledMonitors.contains(monitor);
    }

    public boolean isPreviewMonitorEnabled() {
        return previewMonitorEnabled;
    }

    public void setPreviewMonitorEnabled(boolean previewMonitorEnabled) {
        this.previewMonitorEnabled = previewMonitorEnabled;
    }
}
