/*
 * Keeps one monitor configuration entity in an entity cache and exposes it over JMX through
 * Spring's annotations. Every change is a read-modify-write: fetch with getMonitorConfiguration,
 * alter it, then hand it to setMonitorConfiguration, which stores it and pushes it to the runtime
 * publisher. StageUsage is tied to the included-flow set: setIncludedFlowNames turns StageUsage on
 * or off according to whether any flow remains, and the string-based setEnabled resets that set
 * whenever StageUsage is toggled. The cache must be injected before start, which creates the
 * entity if it is absent.
 */
package com.pb.spectrum.platform.server.config.core.monitors.impl;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfiguration;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.config.core.monitors.MonitorConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.monitors.MonitorRuntimePublisher;

import java.util.HashSet;
import java.util.Set;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource( objectName="com.pb.spectrum.platform.configuration:manager=MonitorConfigurationManager", description = "Configuration for enabling/disabling monitors")
public class MonitorConfigurationManagerImpl implements MonitorConfigurationManager {

  private EntityCache<String, MonitorConfiguration> cache;
  private MonitorRuntimePublisher monitorRuntimePublisher;

  public void setCache(EntityCache<String, MonitorConfiguration> cache) {
    this.cache = cache;
  }

  public void setMonitorRuntimePublisher(MonitorRuntimePublisher monitorRuntimePublisher) {
    this.monitorRuntimePublisher = monitorRuntimePublisher;
  }

  public void start() {
    getMonitorConfiguration();
  }

  @Override
  public void setIncludedFlowNames(Set<String> flows) {
    // Copies into a fresh set, so removing ALL_FLOWS never alters the caller's set. For example,
    // {ALL_FLOWS, "A"} becomes {"A"}, while {ALL_FLOWS} alone is kept as is.
    Set<String> includedFlows = new HashSet<String>();
    // A null argument leaves the StageUsage flag untouched but still stores an empty flow set.
    if(flows != null) {
      includedFlows.addAll(flows);
      if( includedFlows.size() > 1 ) {
        // a list of specific flows replaces the ALL_FLOWS marker
        includedFlows.remove(MonitorConfiguration.ALL_FLOWS);
      }
      if( includedFlows.size() > 0) {
        // stage usage monitoring is on as long as at least one flow is included
        enableFlowMonitors(true);
      } else {
        enableFlowMonitors(false);
      }
    }
    // Fetched only after enableFlowMonitors has stored its change, so writing this instance back
    // keeps the StageUsage flag just set.
    MonitorConfiguration config = getMonitorConfiguration();
    config.setIncludedFlows(includedFlows);
    setMonitorConfiguration(config);
  }

  @Override
  public Set<String> getIncludedFlowNames() {
    return getMonitorConfiguration().getIncludedFlows();
  }

  @ManagedOperation(description = "Enable/disable specified monitor")
  @ManagedOperationParameters( {@ManagedOperationParameter(name = "monitorName", description="String name of monitor (StageUsage, ServiceRequest)"),
      @ManagedOperationParameter(name = "enabled", description="true to enable, false to disable")})
  public void setEnabled(String monitorName, boolean enabled){
    // Enum valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, so a
    // JMX caller must pass the exact constant name.
    MonitorType monitor = MonitorType.valueOf(monitorName);
    setEnabled(monitor, enabled);
    // For monitors other than StageUsage, only membership in the enabled set changes.
    if (monitor != MonitorType.StageUsage) {
      return;
    }
    // Enabling StageUsage this way also resets included flows to ALL_FLOWS, and disabling clears
    // them.
    Set<String> includedNames = new HashSet<String>();
    if( enabled ) {
      includedNames.add(MonitorConfiguration.ALL_FLOWS);
    }
    // setIncludedFlowNames then re-applies the same flag: {ALL_FLOWS} has size 1 and enables
    // StageUsage, while the empty set disables it.
    setIncludedFlowNames(includedNames);
  }

  @ManagedOperation(description = "Get status of specified monitor")
  @ManagedOperationParameters({@ManagedOperationParameter(name = "monitorName", description="String name of monitor (StageUsage, ServiceRequest)")})
  public boolean isEnabled(String monitorName){
    // Same name-to-enum conversion and the same exception rule as the string setEnabled.
    return isEnabled(MonitorType.valueOf(monitorName));
  }

  @ManagedAttribute(description = "Determine if monitoring for preview/inspection is enabled")
  public boolean getPreviewTrackingEnabled() {
    return getMonitorConfiguration().isPreviewMonitorEnabled();
  }

  @ManagedAttribute(description = "Enable/Disable monitoring for preview/inspection")
  public void setPreviewTrackingEnabled(boolean isEnabled) {
    MonitorConfiguration config = getMonitorConfiguration();
    config.setPreviewMonitorEnabled(isEnabled);
    setMonitorConfiguration(config);
  }

  public boolean isEnabled(MonitorType monitor) {
    return getMonitorConfiguration().isEnabled(monitor);
  }

  /**
   * Relies on the configuration's enabled set being mutable. Adding a monitor already present or
   * removing an absent one changes nothing, but the configuration is still stored and published.
   */
  public void setEnabled(MonitorType monitor, boolean enabled) {
    MonitorConfiguration config = getMonitorConfiguration();
    if(enabled) {
      config.getEnabledMonitors().add(monitor);
    } else {
      config.getEnabledMonitors().remove(monitor);
    }
    setMonitorConfiguration(config);
  }

  public @ManagedAttribute(description = "Return enabled monitors") Set<MonitorType> getEnabledMonitors() {
    return getMonitorConfiguration().getEnabledMonitors();
  }

  public void flowUnexposed(String flowName) {
    // Removing the last named flow empties the set, which turns StageUsage off. If the set is
    // {ALL_FLOWS}, removing a named flow leaves it unchanged, and StageUsage stays on.
    Set<String> localNames = getIncludedFlowNames();
    localNames.remove(flowName);
    setIncludedFlowNames(localNames);
  }

  private void enableFlowMonitors(boolean enabled) {
    setEnabled(MonitorType.StageUsage, enabled);
  }

  /**
   * The cache is updated before the publisher, so the runtime sees a value that is already stored.
   */
  private void setMonitorConfiguration(MonitorConfiguration config) {
    cache.put(config);
    monitorRuntimePublisher.update(config);
  }

  public MonitorConfiguration getMonitorConfiguration() {
    // The configuration always lives under id "1". A missing entry is created with defaults and
    // cached, but it is not sent to the runtime publisher.
    MonitorConfiguration config = cache.get("1");
    if(config == null) {
      config = new MonitorConfiguration();
      config.setId("1");
      cache.put(config);
    }
    return config;
  }

}
