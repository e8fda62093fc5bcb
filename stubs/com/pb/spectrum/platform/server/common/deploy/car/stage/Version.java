// Stand-in for the host's stage version.
package com.pb.spectrum.platform.server.common.deploy.car.stage;

import java.io.Serializable;

public record Version(String getVersion) implements Serializable {
    @Override
    public String toString() {
        return getVersion;
    }
}
