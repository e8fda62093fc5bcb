/*
 * Defines the monitor settings a server component can read and change: which monitor types are on,
 * preview tracking, and the set of flows whose stage usage is tracked, plus removal of a flow from
 * that set.
 */
package com.pb.spectrum.platform.server.config.core.monitors;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;

import java.util.Set;

public interface MonitorConfigurationManager extends MonitorConfigurationProvider {

  Set<MonitorType> getEnabledMonitors();

  boolean getPreviewTrackingEnabled();

  void setIncludedFlowNames(Set<String> flowNames);

  Set<String> getIncludedFlowNames();

  boolean isEnabled(MonitorType monitor);

  void setEnabled(MonitorType monitor, boolean enabled);

  void flowUnexposed(String flowName);

}
