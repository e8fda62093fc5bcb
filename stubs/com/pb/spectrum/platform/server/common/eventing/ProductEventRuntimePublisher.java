// Stand-in for the host's product event dispatcher: delivers each fired event, in the firing
// thread, to the listeners registered for its class.
package com.pb.spectrum.platform.server.common.eventing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProductEventRuntimePublisher {
    private final List<Object[]> registrations = new CopyOnWriteArrayList<>();

    public void registerListener(EventListener<?> listener, Class<? extends Event> eventClass) {
        registrations.add(new Object[] {listener, eventClass});
    }

    public void unregisterListener(EventListener<?> listener, Class<? extends Event> eventClass) {
        registrations.removeIf(r -> r[0] == listener && r[1] == eventClass);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void fireEvent(Event event) {
        for (Object[] registration : registrations) {
            if (((Class<?>) registration[1]).isInstance(event)) {
                ((EventListener) registration[0]).handleEvent(event);
            }
        }
    }
}
