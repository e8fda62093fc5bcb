/*
 * Tests that the monitor configuration manager stores each change and publishes the resulting
 * configuration to the runtime. The test publisher records every configuration it is sent. The
 * tests trace how the included flow names and the StageUsage monitor depend on each other: setting
 * flows turns it on, and removing the last flow turns it off. They also check that enabling
 * StageUsage publishes the all-flows marker and that unknown monitor names are refused.
 */
package com.pb.spectrum.platform.server.config.core.monitors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfiguration;
import com.pb.spectrum.platform.server.config.api.monitors.MonitorType;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.monitors.impl.MonitorConfigurationManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.monitors.MonitorRuntimePublisher;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MonitorConfigurationManagerTest {
    private final MonitorConfigurationManagerImpl monitors = ServerContext.bean("monitorConfigurationManager", MonitorConfigurationManagerImpl.class);
    private final MonitorRuntimePublisher publisher = ServerContext.bean("monitorRuntimePublisher", MonitorRuntimePublisher.class);

    /**
     * Returns the newest configuration sent to the runtime. If none has been sent, List.get(-1)
     * throws.
     */
    private MonitorConfiguration lastPublished() {
        List<MonitorConfiguration> published = publisher.getPublished();
        return published.get(published.size() - 1);
    }

    @Test
    void changesAreStoredAndPublished() {
        // Setting flow names also enables StageUsage, and the published configuration carries
        // both.
        monitors.setIncludedFlowNames(Set.of("flowA", "flowB"));
        assertTrue(monitors.isEnabled(MonitorType.StageUsage));
        assertEquals(Set.of("flowA", "flowB"), lastPublished().getIncludedFlows());
        assertTrue(lastPublished().isEnabled(MonitorType.StageUsage));

        // flowUnexposed removes one flow at a time. Once the last one is gone, StageUsage is
        // turned off in the manager and in what is published.
        monitors.flowUnexposed("flowA");
        assertEquals(Set.of("flowB"), monitors.getIncludedFlowNames());
        monitors.flowUnexposed("flowB");
        assertFalse(monitors.isEnabled(MonitorType.StageUsage));
        assertFalse(lastPublished().isEnabled(MonitorType.StageUsage));

        monitors.setIncludedFlowNames(Set.of("flowD"));
        monitors.setEnabled("ServiceRequest", true);
        assertEquals(Set.of(MonitorType.ServiceRequest, MonitorType.StageUsage), monitors.getEnabledMonitors());
        assertEquals(Set.of("flowD"), lastPublished().getIncludedFlows());
        // Turning ServiceRequest on and off leaves StageUsage and the included flows alone.
        monitors.setEnabled("ServiceRequest", false);
        assertEquals(Set.of(MonitorType.StageUsage), monitors.getEnabledMonitors());
        assertEquals(Set.of("flowD"), monitors.getIncludedFlowNames());
        // Enabling StageUsage by name publishes the all-flows marker in place of the flow flowD.
        monitors.setEnabled("StageUsage", true);
        assertEquals(Set.of(MonitorConfiguration.ALL_FLOWS), lastPublished().getIncludedFlows());
        monitors.setEnabled("StageUsage", false);
        assertTrue(monitors.getEnabledMonitors().isEmpty());

        // Changing preview tracking publishes exactly one configuration. The last line turns it
        // off again because the bean is shared.
        int count = publisher.getPublished().size();
        monitors.setPreviewTrackingEnabled(true);
        assertTrue(monitors.getPreviewTrackingEnabled());
        assertTrue(lastPublished().isPreviewMonitorEnabled());
        assertEquals(count + 1, publisher.getPublished().size());
        monitors.setPreviewTrackingEnabled(false);
    }

    @Test
    void specificFlowsReplaceTheAllFlowsMarkerAndUnknownMonitorsAreRefused() {
        // When the all-flows marker comes with a specific flow, the marker is dropped and only
        // flowC is kept.
        monitors.setIncludedFlowNames(Set.of(MonitorConfiguration.ALL_FLOWS, "flowC"));
        assertEquals(Set.of("flowC"), monitors.getIncludedFlowNames());
        // An empty flow set disables StageUsage.
        monitors.setIncludedFlowNames(Set.of());
        assertFalse(monitors.isEnabled(MonitorType.StageUsage));
        // Names that match no MonitorType are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> monitors.setEnabled("Bogus", true));
    }
}
