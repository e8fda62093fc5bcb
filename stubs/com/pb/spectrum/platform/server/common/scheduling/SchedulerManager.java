// Stand-in for the host's task scheduler: hands each task on to Spring's task scheduler with a cron trigger.
package com.pb.spectrum.platform.server.common.scheduling;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public class SchedulerManager {
    private TaskScheduler taskScheduler;
    private final Map<GeneralTask, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();
    private final Map<GeneralTask, ScheduleCondition> conditions = new ConcurrentHashMap<>();

    public void setTaskScheduler(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    /** Schedules the task on the condition's cron expression; replace says whether an existing schedule gives way. */
    public synchronized void addTask(GeneralTask task, ScheduleCondition condition, boolean replace) throws ScheduleException {
        if (futures.containsKey(task) && !replace) {
            throw new ScheduleException("Task already scheduled: " + task);
        }
        CronTrigger trigger;
        try {
            trigger = new CronTrigger(condition.getCronExpression());
        } catch (IllegalArgumentException e) {
            throw new ScheduleException("Invalid cron expression: " + condition.getCronExpression(), e);
        }
        cancel(task);
        futures.put(task, taskScheduler.schedule(task::run, trigger));
        conditions.put(task, condition);
    }

    public synchronized void deleteTask(GeneralTask task) throws Exception {
        cancel(task);
    }

    /** The condition the task is scheduled on, or null when it is not scheduled. */
    public ScheduleCondition getCondition(GeneralTask task) {
        return conditions.get(task);
    }

    private void cancel(GeneralTask task) {
        ScheduledFuture<?> future = futures.remove(task);
        if (future != null) {
            future.cancel(false);
        }
        conditions.remove(task);
    }
}
