// Stand-in for the host's contract of a product event listener.
package com.pb.spectrum.platform.server.common.eventing;

public interface EventListener<T extends Event> {
    void handleEvent(T event);
}
