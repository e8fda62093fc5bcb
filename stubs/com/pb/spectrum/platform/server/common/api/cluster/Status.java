// Stand-in for the host's cluster node status.
package com.pb.spectrum.platform.server.common.api.cluster;

public enum Status {
    Starting, Running, Stopping, Stopped
}
