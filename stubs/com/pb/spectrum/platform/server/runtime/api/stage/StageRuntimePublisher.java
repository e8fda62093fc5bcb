// Stand-in for the host's stage runtime: keeps the stages registered with it, by name.
package com.pb.spectrum.platform.server.runtime.api.stage;

import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StageRuntimePublisher {
    private final Map<String, StageRegistration> registrations = new ConcurrentHashMap<>();

    public void register(StageRegistration registration, boolean checkLabels) throws StageRuntimeException {
        registrations.put(registration.getMetadata().getName(), registration);
    }

    public void unregister(String name) {
        registrations.remove(name);
    }

    public StageRegistration getRegistration(String name) {
        return registrations.get(name);
    }
}
