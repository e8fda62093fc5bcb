/*
 * Drives two security managers through the platform MBean server by object name. One checks that
 * text encryption is repeatable and changes its input. The other reads and flips a host
 * verification flag.
 */
package com.pb.spectrum.platform.server.config.core.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.pb.spectrum.platform.server.config.core.ServerContext;

import java.lang.management.ManagementFactory;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

class SecurityManagersTest {
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Test
    void encryptsTextOverJmx() throws Exception {
        // Getting the context makes sure the server beans are started, so their MBeans are
        // registered before the lookup.
        ServerContext.get();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.config:manager=EncryptTextManager");
        Object[] args = {"secret", "SHA-256"};
        String[] signature = {String.class.getName(), String.class.getName()};
        String encoded = (String) server.invoke(name, "encryptString", args, signature);
        // The same text and algorithm encrypt to the same result on each call.
        assertEquals(encoded, server.invoke(name, "encryptString", args, signature));
        assertNotEquals("secret", encoded);
    }

    @Test
    void hostVerifierFlagIsSetOverJmx() throws Exception {
        ServerContext.get();
        ObjectName name = new ObjectName("com.pb.spectrum.platform.configuration:manager=NoHostOpVerifierConfigurationManager");
        assertEquals(true, server.getAttribute(name, "NoHostOpVerifierConfiguration"));
        server.setAttribute(name, new Attribute("NoHostOpVerifierConfiguration", false));
        assertEquals(false, server.getAttribute(name, "NoHostOpVerifierConfiguration"));
        // Sets the flag back to true so later tests see the value this test found.
        server.setAttribute(name, new Attribute("NoHostOpVerifierConfiguration", true));
    }
}
