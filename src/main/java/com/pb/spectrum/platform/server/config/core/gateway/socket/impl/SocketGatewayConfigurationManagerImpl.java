/*
 * Holds two socket gateway settings, a thread pool maximum and a server socket backlog, as
 * persistent fields that are exposed as JMX attributes. It returns them together as one
 * SocketGatewayConfiguration. Both setters only assign the value, so the fields keep whatever int
 * they are given. Each configuration built earlier keeps the numbers it was built with.
 */
package com.pb.spectrum.platform.server.config.core.gateway.socket.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.platform.server.config.api.gateway.socket.SocketGatewayConfiguration;
import com.pb.spectrum.platform.server.config.core.gateway.socket.SocketGatewayConfigurationManager;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(
        objectName = "com.pb.spectrum.platform.configuration:manager=SocketGatewayConfigurationManager",
        description = "Socket Gateway Configuration Manager")
@PersistentManager(persistName = "socketGatewayManager")
public class SocketGatewayConfigurationManagerImpl implements SocketGatewayConfigurationManager {

    @PersistentAttribute
    private int maximumPoolSize;

    @PersistentAttribute
    private int backlog;

    /**
     * Builds a new value object from the two getters on each call, passing plain ints, so a later
     * setter call does not change a configuration that was already returned.
     */
    public SocketGatewayConfiguration getSocketGatewayConfiguration() {
        return new SocketGatewayConfiguration(getMaximumPoolSize(), getBacklog());
    }

    @ManagedAttribute(description = "Maximum allowed number of threads")
    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    @ManagedAttribute(description = "Maximum allowed number of threads")
    public void setMaximumPoolSize(int maximumPoolSize) {
        // There is no bounds check, so zero or a negative pool size is stored as given.
        this.maximumPoolSize = maximumPoolSize;
    }

    @ManagedAttribute(description = "ServerSocket backlog size (requires server restart)")
    public int getBacklog() {
        return backlog;
    }

    @ManagedAttribute(description = "ServerSocket backlog size (requires server restart)")
    public void setBacklog(int backlog) {
        // There is no bounds check, so zero or a negative backlog is stored as given.
        this.backlog = backlog;
    }
}
