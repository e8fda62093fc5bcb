/*
 * Keeps the persisted archive and purge settings, exposes them as JMX attributes, and keeps the
 * transaction archive task in the scheduler in step with the purge flag and cron expression.
 * Turning purge on, changing the cron while purge is on, or calling start() with purge already on
 * all go through init(), which adds the task under the distributed lock. Turning purge off deletes
 * the task instead. The scheduler, task and lock must be injected through their setters before
 * start() or any setter that reaches init().
 */
package com.pb.spectrum.platform.server.config.core.archive.impl;

import com.g1.dcg.manager.PersistentAttribute;
import com.g1.dcg.manager.PersistentManager;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.collections.distributed.DistributedLock;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.SchedulerManager;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfiguration;
import com.pb.spectrum.platform.server.config.core.archive.ArchiveConfigurationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "com.pb.spectrum.platform.configuration"
        + ":manager=ArchiveConfigurationManager", description = "Archive Configuration Manager")
@PersistentManager(persistName = "archiveConfigurationManager")
public class ArchiveConfigurationManagerImpl implements ArchiveConfigurationManager {

    private static final Logger logger = LoggerFactory.getLogger(ArchiveConfigurationManagerImpl.class);

    /**
     * Read only by getter, setter and getArchiveConfiguration; it plays no part in whether the
     * task is scheduled.
     */
    @PersistentAttribute
    private boolean archiveEnabled = false;

    /**
     * Controls scheduling: while true the archive task is kept in the scheduler, and while false
     * it is deleted.
     */
    @PersistentAttribute
    private boolean purgeEnabled = false;

    @PersistentAttribute
    private int archiveRetain = 45;

    @PersistentAttribute
    private String archiveDirectory = "../archive/transaction";

    // schedule archive to run every Sunday at Zero O'clock
    @PersistentAttribute
    private String cronExpression = "0 0 0 ? * SUN";

    /**
     * Falls back to ALL whenever setPurgeOperation gets a name that is not an exact enum constant.
     */
    @PersistentAttribute
    private ArchiveConfiguration.DeleteOperation purgeOperation = ArchiveConfiguration.DeleteOperation.ALL;

    /**
     * Defaults to -1; this class only stores and reports it and never interprets it.
     */
    @PersistentAttribute
    private int maxHistoryRecordCount = -1;

    /**
     * The same task object is both added by init() and deleted by setPurgeEnabled(false).
     */
    private GeneralTask transactionArchiveTask;

    /**
     * Held only around the addTask call in init().
     */
    private DistributedLock initLock;

    private SchedulerManager schedulerManager;

    public ArchiveConfigurationManagerImpl() {

    }

    public void setSchedulerManager(SchedulerManager schedulerManager) {
        this.schedulerManager = schedulerManager;
    }

    public void setTransactionArchiveTask(GeneralTask transactionArchiveTask) {
        this.transactionArchiveTask = transactionArchiveTask;
    }

    public void setInitLock(DistributedLock initLock) {
        this.initLock = initLock;
    }

    /**
     * Restores scheduling for a persisted purgeEnabled of true; with purge off nothing is
     * scheduled, whatever archiveEnabled holds.
     */
    public void start() {
        if (purgeEnabled) {
            init();
        }
    }

    public ArchiveConfiguration getArchiveConfiguration() {
        // Builds a new snapshot on each call, so later setter calls do not change a configuration
        // already returned.
        return new ArchiveConfiguration(archiveEnabled, purgeEnabled, archiveRetain, archiveDirectory, cronExpression,
                purgeOperation, maxHistoryRecordCount);
    }

    @ManagedAttribute(description = "Max number of execution history records for processflow/job")
    public int getMaxHistoryRecordCount() {
        return maxHistoryRecordCount;
    }

    @ManagedAttribute(description = "Max number of execution history records for processflow/job")
    public void setMaxHistoryRecordCount(int maxHistoryRecordCount) {
        this.maxHistoryRecordCount = maxHistoryRecordCount;
    }

    @ManagedAttribute(description = "Determine if Transaction Archive is Enabled")
    public boolean getArchiveEnabled() {
        return archiveEnabled;
    }

    @ManagedAttribute(description = "Set value of Transaction Archive Enabled flag")
    public void setArchiveEnabled(boolean archiveEnabled) {
        this.archiveEnabled = archiveEnabled;
    }

    @ManagedAttribute(description = "Determine if Transaction Purge is Enabled")
    public boolean getPurgeEnabled() {
        return purgeEnabled;
    }

    @ManagedAttribute(description = "Set value of Transaction Purge Enabled flag")
    public void setPurgeEnabled(boolean purgeEnabled) {
        // if purging was not enabled before, schedule the archive task
        if (!this.purgeEnabled && purgeEnabled) {
            // Calling with true when purge is already true matches neither branch, so the task is
            // not added a second time.
            this.purgeEnabled = true;
            init();
        } else if (!purgeEnabled) {
            this.purgeEnabled = false;
            try {
                // A failed delete is only logged; the flag stays false and no exception reaches
                // the JMX caller.
                schedulerManager.deleteTask(transactionArchiveTask);
            } catch (Exception e) {
                logger.error("Error to delete transaction archive task " + e.getMessage());
            }
        }
    }

    @ManagedAttribute(description = "Determine value of Transaction Archive Retain")
    public int getArchiveRetain() {
        return archiveRetain;
    }

    @ManagedAttribute(description = "Set value of Transaction Archive Retain")
    public void setArchiveRetain(int archiveRetain) {
        this.archiveRetain = archiveRetain;
    }

    @ManagedAttribute(description = "Determine value of Transaction Archive Directory")
    public String getArchiveDirectory() {
        return archiveDirectory;
    }

    @ManagedAttribute(description = "Set value of Transaction Archive Directory")
    public void setArchiveDirectory(String archiveDirectory) {
        this.archiveDirectory = archiveDirectory;
    }

    @ManagedAttribute(description = "Determine value of Transaction Cron Expression")
    public String getCronExpression() {
        return cronExpression;
    }

    @ManagedAttribute(description = "Set value of Transaction Archive Cron Expression")
    public void setCronExpression(String cronExpression) {
        // if purge is enabled and cron expression changes, update scheduling
        if (purgeEnabled && !this.cronExpression.equals(cronExpression)) {
            // For example, with purge on, changing "0 0 0 ? * SUN" to "0 0 2 ? * *" adds the task
            // again with the new cron, while setting the same string again only stores it.
            this.cronExpression = cronExpression;
            init();
        } else {
            // With purge off the new cron is only stored; it takes effect when purge is next
            // enabled or start() runs.
            this.cronExpression = cronExpression;
        }
    }

    @ManagedAttribute(description = "Purge Operation (ALL, SNAPSHOT)")
    public String getPurgeOperation() {
        return purgeOperation.toString();
    }

    @ManagedAttribute(description = "Purge Operation (ALL, SNAPSHOT)")
    public void setPurgeOperation(String purgeType) {
        try {
            // valueOf needs the exact constant name, so "SNAPSHOT" is accepted while "snapshot",
            // an unknown name, or null (NullPointerException) all fall into the catch and reset to
            // ALL.
            purgeOperation = ArchiveConfiguration.DeleteOperation.valueOf(purgeType);
        } catch (Exception e) {
            logger.error("Incorrect purge type " + purgeType + " reset to default ALL");
            purgeOperation = ArchiveConfiguration.DeleteOperation.ALL;
        }
    }

    private void init() {
        // The lock is taken before the try, so the finally block unlocks only a lock that was
        // actually acquired.
        initLock.lock();

        try {
            ScheduleCondition condition = new ScheduleCondition();
            condition.setCronExpression(cronExpression);
            schedulerManager.addTask(transactionArchiveTask, condition, true);
        } catch (ScheduleException e) {
            // A scheduling failure is logged and swallowed, so the purge flag stays set even
            // though no task was added; other exceptions propagate, but the lock is still
            // released.
            logger.error("Error to initialize transaction archive " + e.getMessage());
        } finally {
            initLock.unlock();
        }
    }
}
