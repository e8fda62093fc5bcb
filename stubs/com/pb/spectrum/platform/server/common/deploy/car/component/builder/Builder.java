// Stand-in for the host's builder of a deployment part.
package com.pb.spectrum.platform.server.common.deploy.car.component.builder;

public interface Builder<T> {
    T build();
}
