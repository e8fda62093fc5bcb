/*
 * Checks the configuration JMX beans on the platform MBean server. The BeanLocator MBean answers
 * with the names and class names of the program's beans. A DynamicConfigurationMBean created in a
 * Spring context is removed from the server when that context closes.
 */
package com.pb.spectrum.platform.server.config.core.util.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.config.core.ServerContext;

import java.lang.management.ManagementFactory;
import java.util.List;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class ConfigurationJMXBeanLocatorTest {
    @Test
    void theLocatorIsExportedAndAnswersFromTheProgramsBeans() throws Exception {
        // The result is unused; the call is made only for its effect before the MBean server is
        // queried.
        ServerContext.get();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName locator = new ObjectName("com.pb.spectrum.platform.configuration:manager=BeanLocator");
        String[] names = (String[]) server.invoke(locator, "getBeanNames", null, null);
        assertTrue(List.of(names).contains("serviceConfigurationManager"));
        // invoke takes argument values and their type names as parallel arrays, here a single
        // String.
        assertEquals("com.pb.spectrum.platform.server.config.core.service.impl.ServiceConfigurationManagerImpl",
                server.invoke(locator, "getBeanClassName", new Object[] {"serviceConfigurationManager"}, new String[] {String.class.getName()}));
    }

    @Test
    void aConfigurationMBeanIsUnregisteredWhenItsContextClosesAndCanBeCreatedAgain() throws Exception {
        AttributeSource source = new AttributeSource() {
            public String getName() { return "ReopenedManager"; }
            public String getDomain() { return "com.pb.spectrum.platform.test"; }
            public String getDescription() { return "test"; }
            public void setAttribute(String key, Object value) { }
            public Object getAttribute(String key) { return null; }
            public List<AttributeInfo> listAttributes() { return List.of(); }
        };
        ObjectName name = new ObjectName(source.getDomain(), "manager", source.getName());
        // There are two rounds. Registering an MBean under a name that is still in use fails in
        // JMX, so the second round proves the first close freed the name. The final check confirms
        // that the second close unregistered it too.
        for (int i = 0; i < 2; i++) {
            try (GenericApplicationContext context = new GenericApplicationContext()) {
                context.registerBean(DynamicConfigurationMBean.class, () -> {
                    DynamicConfigurationMBean mbean = new DynamicConfigurationMBean();
                    mbean.setAttributeSource(source);
                    return mbean;
                });
                context.refresh();
                assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
            }
        }
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(name));
    }
}
