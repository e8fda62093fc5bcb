// Stand-in for the host's logging configuration store: in memory, by logger name; it keeps and hands
// out copies.
package com.pb.spectrum.platform.server.config.persistence.api.logging;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

public class LoggingPersistenceManager {
    private final Map<String, LoggingConfiguration> configurations = new ConcurrentHashMap<>();

    public Collection<LoggingConfiguration> listLoggingConfigurations() {
        return configurations.values().stream().map(SerializationUtils::clone).collect(Collectors.toList());
    }

    public LoggingConfiguration findById(String logName) {
        LoggingConfiguration config = configurations.get(logName);
        return config == null ? null : SerializationUtils.clone(config);
    }

    public void save(LoggingConfiguration config) {
        configurations.put(config.getLogName(), SerializationUtils.clone(config));
    }

    public void delete(String logName) {
        configurations.remove(logName);
    }
}
