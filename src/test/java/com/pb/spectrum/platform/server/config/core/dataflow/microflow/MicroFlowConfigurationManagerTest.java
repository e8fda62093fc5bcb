/*
 * Checks that microflow settings changed through the platform MBean server show up in
 * configurations fetched afterwards, while a configuration fetched earlier keeps its old values.
 * Both changed attributes are reset in a finally block.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.microflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfiguration;
import com.pb.spectrum.platform.server.config.api.microflow.MicroFlowConfigurationProvider;
import com.pb.spectrum.platform.server.config.core.ServerContext;

import java.lang.management.ManagementFactory;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class MicroFlowConfigurationManagerTest {

    @Test
    void settingsChangedOverJmxReachTheNextConfiguration() throws Exception {
        MicroFlowConfigurationProvider provider = ServerContext.bean("microFlowConfigurationManager", MicroFlowConfigurationProvider.class);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The object name must match the one the manager is registered under; otherwise
        // getAttribute throws InstanceNotFoundException.
        ObjectName name = new ObjectName("com.pb.spectrum.platform.configuration:manager=MicroFlowConfigurationManager");
        assertEquals(1.0, server.getAttribute(name, "Multiplier"));
        // Captured before any change so that the check near the end can show this earlier object
        // was not altered by the later settings.
        MicroFlowConfiguration before = provider.getMicroFlowConfiguration();
        assertTrue(before.isFailJobOnMicroFlowException());
        try {
            server.setAttribute(name, new Attribute("FailJobOnMicroFlowException", false));
            server.setAttribute(name, new Attribute("DetailLoggingEnabled", true));
            MicroFlowConfiguration after = provider.getMicroFlowConfiguration();
            assertFalse(after.isFailJobOnMicroFlowException());
            // Summary logging stays off when only detail logging is switched on, so the two flags
            // are set independently.
            assertFalse(after.isSummaryLoggingEnabled());
            assertTrue(after.isDetailLoggingEnabled());
            assertTrue(before.isFailJobOnMicroFlowException());
        } finally {
            // Puts back the values asserted at the start, so the shared bean is unchanged for
            // other tests.
            server.setAttribute(name, new Attribute("FailJobOnMicroFlowException", true));
            server.setAttribute(name, new Attribute("DetailLoggingEnabled", false));
        }
    }
}
