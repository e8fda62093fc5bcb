// Stand-in for the host's task API: what a task runner reports back after a run.
package com.pb.spectrum.platform.server.config.api.task;

import java.util.Date;

public interface TaskConfigurationProvider {
    void taskExecuted(String id, Date lastRun);
}
