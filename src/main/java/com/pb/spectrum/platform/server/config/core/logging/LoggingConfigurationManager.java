/*
 * Declares the operations for reading, adding, updating and removing named logging configurations,
 * and for reporting the event log path, on top of what LoggingConfigurationProvider supplies.
 */
package com.pb.spectrum.platform.server.config.core.logging;

import com.pb.spectrum.platform.server.config.api.logging.LoggingConfiguration;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationException;
import com.pb.spectrum.platform.server.config.api.logging.LoggingConfigurationProvider;

/**
 * The interface for managing logging configurations
 *
 */
public interface LoggingConfigurationManager extends LoggingConfigurationProvider {

    void updateLoggingConfiguration(LoggingConfiguration config) throws LoggingConfigurationException;

    LoggingConfiguration getLoggingConfiguration(String logName);

    String getEventLogPath();

    /**
     * Takes the label first and the log name second; the log name is the key that the other
     * methods look up by.
     */
    void addLoggingConfiguration(String label, String logName) throws LoggingConfigurationException;

    void removeLoggingConfiguration(String logName) throws LoggingConfigurationException;
}
