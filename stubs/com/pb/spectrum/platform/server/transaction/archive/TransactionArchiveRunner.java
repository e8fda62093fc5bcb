// Stand-in for the host's transaction archive runner: each time the scheduler fires the archive task
// it records the run (the host would archive and purge the transaction records here).
package com.pb.spectrum.platform.server.transaction.archive;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransactionArchiveRunner extends GeneralTaskRunner {
    private List<Date> runs = new CopyOnWriteArrayList<>();
    private GeneralTask task;

    @Override
    public void setTask(GeneralTask task) {
        this.task = task;
    }

    @Override
    public GeneralTask getTask() {
        return task;
    }

    @Override
    public GeneralTask.RunnableType getType() {
        return GeneralTask.RunnableType.ARCHIVE;
    }

    @Override
    public void runTask() {
        runs.add(new Date());
    }

    @Override
    public GeneralTaskRunner prototype() {
        TransactionArchiveRunner runner = new TransactionArchiveRunner();
        runner.runs = runs;
        return runner;
    }

    /** When the archive task ran, from every copy of this runner. */
    public List<Date> getRuns() {
        return runs;
    }
}
