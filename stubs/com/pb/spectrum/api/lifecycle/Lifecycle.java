// Stand-in for the host's lifecycle contract: the host initializes these beans once every
// manager has started, and deinitializes and stops them when it shuts down.
package com.pb.spectrum.api.lifecycle;

public interface Lifecycle {
    void initialize() throws Exception;

    void deinitialize();

    default void stop() {
    }
}
