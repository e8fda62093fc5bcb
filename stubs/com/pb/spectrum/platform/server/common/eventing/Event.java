// Stand-in for the host's base of product events.
package com.pb.spectrum.platform.server.common.eventing;

public abstract class Event {
    /**
     * @param remote whether the host also sends the event to the other nodes of the cluster; the
     *               stand-in dispatcher delivers in this process only
     */
    protected Event(boolean remote) {
    }
}
