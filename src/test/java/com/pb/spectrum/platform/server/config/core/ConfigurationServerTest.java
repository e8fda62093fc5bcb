/*
 * Checks that the configuration server publishes its managers as MBeans: after obtaining the
 * server context, it asserts that each listed object name is registered in the platform MBean
 * server and that one attribute of the account manager reads 8.
 */
package com.pb.spectrum.platform.server.config.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class ConfigurationServerTest {

    @Test
    void startExportsTheManagersOverJmx() throws Exception {
        // Called only for its effect; the MBean checks below depend on the context having been set
        // up first.
        ServerContext.get();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // One name is in the com.pb.spectrum.platform.config domain while the others use
        // com.pb.spectrum.platform.configuration; each must match exactly.
        for (String name : new String[] {
                "com.pb.spectrum.platform.configuration:manager=AccountConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=NoHostOpVerifierConfigurationManager",
                "com.pb.spectrum.platform.config:manager=EncryptTextManager",
                "com.pb.spectrum.platform.configuration:manager=ClusterConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=ResourceStatusConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=MonitorConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=ArchiveConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=SocketGatewayConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=ViewArchiveConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=SortConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=LoggingConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=MetadataGraphManager",
                "com.pb.spectrum.platform.configuration:manager=StageConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=MicroFlowConfigurationManager",
                "com.pb.spectrum.platform.configuration:manager=JobConfigurationManager"}) {
            // The name is the failure message, so a failure shows which manager is missing.
            assertTrue(server.isRegistered(new ObjectName(name)), name);
        }
        // The literal 8 is boxed to an Integer, so the attribute must come back as an Integer
        // equal to 8; a Long would not match.
        assertEquals(8, server.getAttribute(new ObjectName("com.pb.spectrum.platform.configuration:manager=AccountConfigurationManager"), "MinLength"));
    }
}
