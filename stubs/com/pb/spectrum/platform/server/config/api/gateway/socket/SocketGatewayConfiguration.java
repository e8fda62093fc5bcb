// Stand-in for the host's socket gateway settings.
package com.pb.spectrum.platform.server.config.api.gateway.socket;

import java.io.Serializable;

public class SocketGatewayConfiguration implements Serializable {
    private final int maximumPoolSize;
    private final int backlog;

    public SocketGatewayConfiguration(int maximumPoolSize, int backlog) {
        this.maximumPoolSize = maximumPoolSize;
        this.backlog = backlog;
    }

    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    public int getBacklog() {
        return backlog;
    }
}
