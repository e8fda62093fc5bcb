// Stand-in for the host's status of a resource.
package com.pb.spectrum.platform.server.config.api.cluster;

public enum Status {
    Unknown, Available, Starting, Unavailable
}
