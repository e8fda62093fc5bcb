// Stand-in for the host's publisher of logging changes to the runtime nodes: keeps what it got.
package com.pb.spectrum.platform.server.runtime.api.logging;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.SerializationUtils;

public class LoggingRuntimePublisher {
    private final List<LoggingConfiguration> published = new CopyOnWriteArrayList<>();

    public void changeLoggingConfiguration(LoggingConfiguration config) throws LoggingRuntimeException {
        published.add(SerializationUtils.clone(config));
    }

    public List<LoggingConfiguration> getPublished() {
        return published;
    }
}
