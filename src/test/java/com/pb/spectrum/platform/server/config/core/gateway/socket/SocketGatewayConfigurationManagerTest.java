/*
 * Checks the socket gateway's default maximum pool size of 50 and backlog of 100, checks that both
 * setters show up in the next configuration read, and then sets the defaults back.
 */
package com.pb.spectrum.platform.server.config.core.gateway.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pb.spectrum.platform.server.config.api.gateway.socket.SocketGatewayConfiguration;
import com.pb.spectrum.platform.server.config.core.ServerContext;

import org.junit.jupiter.api.Test;

class SocketGatewayConfigurationManagerTest {
    private final SocketGatewayConfigurationManager gateway = ServerContext.bean("socketGatewayConfigurationManager", SocketGatewayConfigurationManager.class);

    @Test
    void poolSizeAndBacklog() {
        SocketGatewayConfiguration config = gateway.getSocketGatewayConfiguration();
        assertEquals(50, config.getMaximumPoolSize());
        assertEquals(100, config.getBacklog());

        gateway.setMaximumPoolSize(20);
        gateway.setBacklog(30);
        config = gateway.getSocketGatewayConfiguration();
        assertEquals(20, config.getMaximumPoolSize());
        assertEquals(30, config.getBacklog());
        // Setting 50 and 100 back leaves the shared gateway bean at the defaults asserted at the
        // start of this test.
        gateway.setMaximumPoolSize(50);
        gateway.setBacklog(100);
    }
}
