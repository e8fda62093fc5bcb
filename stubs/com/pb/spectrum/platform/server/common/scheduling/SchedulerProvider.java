// Stand-in for the host's scheduler as the task manager sees it.
package com.pb.spectrum.platform.server.common.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleException;

import java.util.Date;

public interface SchedulerProvider {
    /** Schedules the task by its schedule XML; with replace false an already scheduled task is refused. */
    void addTask(GeneralTask task, boolean replace) throws ScheduleException;

    void deleteTask(GeneralTask task) throws ScheduleException;

    /** The next time the task fires, or null when it is not scheduled. */
    Date getNextFireTime(GeneralTask task);
}
