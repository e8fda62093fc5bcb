// Stand-in for the host's base of task runners: a runner prototype is copied for each scheduled
// task; running it carries out the task and then records the run with the task provider.
package com.pb.spectrum.platform.server.common.scheduling.task;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.SchedulerManager;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationProvider;

import java.util.Date;

public abstract class GeneralTaskRunner implements Runnable {
    protected SchedulerManager schedulerManager;
    protected TaskConfigurationProvider taskProvider;
    protected Object jobFactory;

    public void setSchedulerManager(SchedulerManager schedulerManager) {
        this.schedulerManager = schedulerManager;
    }

    public void setTaskProvider(TaskConfigurationProvider taskProvider) {
        this.taskProvider = taskProvider;
    }

    public void setJobFactory(Object jobFactory) {
        this.jobFactory = jobFactory;
    }

    public abstract void setTask(GeneralTask task);

    public abstract GeneralTask getTask();

    public abstract GeneralTask.RunnableType getType();

    public abstract void runTask();

    public abstract GeneralTaskRunner prototype();

    @Override
    public void run() {
        runTask();
        if (taskProvider != null) {
            taskProvider.taskExecuted(getTask().getId(), new Date());
        }
    }
}
