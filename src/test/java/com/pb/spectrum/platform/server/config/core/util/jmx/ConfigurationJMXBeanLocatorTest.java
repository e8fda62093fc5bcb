package com.pb.spectrum.platform.server.config.core.util.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.core.ServerContext;

import java.lang.management.ManagementFactory;
import java.util.List;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class ConfigurationJMXBeanLocatorTest {
    @Test
    void theLocatorIsExportedAndAnswersFromTheProgramsBeans() throws Exception {
        ServerContext.get();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName locator = new ObjectName("com.pb.spectrum.platform.configuration:manager=BeanLocator");
        String[] names = (String[]) server.invoke(locator, "getBeanNames", null, null);
        assertTrue(List.of(names).contains("serviceConfigurationManager"));
        assertEquals("com.pb.spectrum.platform.server.config.core.service.impl.ServiceConfigurationManagerImpl",
                server.invoke(locator, "getBeanClassName", new Object[] {"serviceConfigurationManager"}, new String[] {String.class.getName()}));
    }
}
