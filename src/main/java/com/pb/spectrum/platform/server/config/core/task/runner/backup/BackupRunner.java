/*
 * Runs a backup as a scheduled task of the BACKUP type. The runner holds a Backupable and the
 * GeneralTask it serves, and runTask calls backup once per run. prototype builds a fresh runner
 * that carries the scheduling collaborators and the same Backupable, so each copy can then be
 * given its own task.
 */
package com.pb.spectrum.platform.server.config.core.task.runner.backup;

import com.pb.spectrum.platform.server.common.backup.Backupable;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Backup Runner
 */
public class BackupRunner extends GeneralTaskRunner {
    private static final Log log = LogFactory.getLog(BackupRunner.class);

    private Backupable backupable;
    private GeneralTask task;

    public BackupRunner() {
    }

    /**
     * Set Backupable - required
     *
     * @param backupable
     */
    public void setBackupable(Backupable backupable) {
        this.backupable = backupable;
    }

    /**
     * Set Task - required
     *
     * @param task
     */
    public void setTask(GeneralTask task) {
        this.task = task;
    }

    /**
     * {@inheritDoc}
     */
    public GeneralTask getTask() {
        return task;
    }

    /**
     * {@inheritDoc}
     */
    public GeneralTask.RunnableType getType() {
        return GeneralTask.RunnableType.BACKUP;
    }

    /**
     * {@inheritDoc}
     */
    public void runTask() {
        log.debug("Running backup task");
        try {
            // A null backupable or any failure from backup lands in the catch below as an
            // Exception, so no Exception escapes runTask and the failure is only logged.
            backupable.backup();
        } catch (Exception e) {
            log.error("Exception during backup", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public GeneralTaskRunner prototype() {
        BackupRunner runner = new BackupRunner();
        runner.setSchedulerManager(this.schedulerManager);
        runner.setTaskProvider(this.taskProvider);
        runner.setJobFactory(this.jobFactory);
        // The task is not copied, so the new runner returns null from getTask until setTask is
        // called on it.
        runner.setBackupable(backupable);
        return runner;
    }

}
