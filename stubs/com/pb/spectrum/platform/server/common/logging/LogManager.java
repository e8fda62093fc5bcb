// Stand-in for the host's logging back end: sets a logger's level on the JVM's logging
// (java.util.logging). "DEFAULT" or no level resets the logger to inherit its parent's level.
package com.pb.spectrum.platform.server.common.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogManager {
    private static final Map<String, Level> LEVELS = Map.of("TRACE", Level.FINEST, "DEBUG", Level.FINE, "INFO", Level.INFO,
            "WARN", Level.WARNING, "ERROR", Level.SEVERE, "FATAL", Level.SEVERE);

    /** Holds the configured loggers, which java.util.logging itself only holds weakly. */
    private final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    public void setLogLevel(String logName, String level) {
        Logger logger = loggers.computeIfAbsent(logName, Logger::getLogger);
        if (level == null || "DEFAULT".equalsIgnoreCase(level)) {
            logger.setLevel(null);
        } else {
            Level mapped = LEVELS.get(level.toUpperCase());
            logger.setLevel(mapped != null ? mapped : Level.parse(level.toUpperCase()));
        }
    }
}
