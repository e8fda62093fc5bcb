// Stand-in for the host's logging configuration: a logger's name, its label and its level.
package com.pb.spectrum.platform.server.config.api.logging;

import java.io.Serializable;

public class LoggingConfiguration implements Serializable {
    private final String logName;
    private final String label;
    private String level;

    public LoggingConfiguration(String logName, String label, String level) {
        this.logName = logName;
        this.label = label;
        this.level = level;
    }

    public String getLogName() {
        return logName;
    }

    public String getLabel() {
        return label;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "LoggingConfiguration " + logName + " (" + label + ") " + level;
    }
}
