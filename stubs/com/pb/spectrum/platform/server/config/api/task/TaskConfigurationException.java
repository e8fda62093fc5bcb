// Stand-in for the host's task configuration failure.
package com.pb.spectrum.platform.server.config.api.task;

public class TaskConfigurationException extends Exception {
    public TaskConfigurationException(String message) {
        super(message);
    }
}
