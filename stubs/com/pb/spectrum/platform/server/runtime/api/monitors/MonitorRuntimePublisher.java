// Stand-in for the host's publisher of monitor settings to the runtime nodes: keeps what it got.
package com.pb.spectrum.platform.server.runtime.api.monitors;

import com.pb.spectrum.platform.server.config.api.monitors.MonitorConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.SerializationUtils;

public class MonitorRuntimePublisher {
    private final List<MonitorConfiguration> published = new CopyOnWriteArrayList<>();

    public void update(MonitorConfiguration configuration) {
        published.add(SerializationUtils.clone(configuration));
    }

    public List<MonitorConfiguration> getPublished() {
        return published;
    }
}
