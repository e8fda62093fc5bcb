package com.pb.spectrum.platform.server.config.core.gateway.socket;

import com.pb.spectrum.platform.server.config.api.gateway.socket.SocketGatewayConfiguration;

/**
 * Settings of the socket gateway: its thread pool size and its server socket backlog.
 */
public interface SocketGatewayConfigurationManager {

    SocketGatewayConfiguration getSocketGatewayConfiguration();

    /**
     * The pool size and the backlog are read and set independently of each other.
     */
    int getMaximumPoolSize();

    void setMaximumPoolSize(int maximumPoolSize);

    int getBacklog();

    void setBacklog(int backlog);

}
