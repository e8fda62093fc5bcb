/*
 * Exercises the archive configuration manager through the shared server context, where setters
 * change the purge and archive settings. The scheduler's next fire time for the archive task shows
 * whether purging is scheduled, and secondsToNextRun turns that time into a delay. The runner's
 * list of recorded runs shows whether the task really fired. Because these beans are shared,
 * restore puts purge, cron and operation back after each test, so the next test starts with
 * nothing scheduled.
 */
package com.pb.spectrum.platform.server.config.core.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.SchedulerManager;
import com.pb.spectrum.platform.server.config.api.archive.ArchiveConfiguration;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.archive.impl.ArchiveConfigurationManagerImpl;
import com.pb.spectrum.platform.server.transaction.archive.TransactionArchiveRunner;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArchiveConfigurationManagerTest {
    private final ArchiveConfigurationManagerImpl archive = ServerContext.bean("archiveConfigurationManager", ArchiveConfigurationManagerImpl.class);
    private final SchedulerManager scheduler = ServerContext.bean("schedulerManager", SchedulerManager.class);
    private final GeneralTask task = ServerContext.bean("transactionArchiveTask", GeneralTask.class);
    private final TransactionArchiveRunner runner = ServerContext.bean("transactionArchiveRunner", TransactionArchiveRunner.class);

    @AfterEach
    void restore() {
        archive.setPurgeEnabled(false);
        archive.setCronExpression("0 0 0 ? * SUN");
        archive.setPurgeOperation("ALL");
    }

    /** Seconds from now to the archive task's next firing, or null when it is not scheduled. */
    private Long secondsToNextRun() {
        Date next = scheduler.getNextFireTime(task);
        // Integer division truncates toward zero, so a firing 1.9 s away reads as 1, and one that
        // is already due reads as 0 or a small negative.
        return next == null ? null : (next.getTime() - System.currentTimeMillis()) / 1000;
    }

    @Test
    void purgeSchedulesTheArchiveTaskOnItsCron() throws Exception {
        // While purge is disabled nothing is scheduled, and changing the cron alone does not
        // schedule the task either.
        assertNull(secondsToNextRun());
        archive.setCronExpression("0 0 0 1 1 ?");
        assertNull(secondsToNextRun());

        archive.setPurgeEnabled(true);
        // With the yearly cron the next firing is far away, so more than 60 seconds is a safe
        // lower bound.
        assertTrue(secondsToNextRun() > 60, "next New Year's midnight");
        // The run count is taken before the switch to the every-second cron, so the loop below can
        // detect a new run.
        int runs = runner.getRuns().size();
        archive.setCronExpression("* * * * * ?");
        assertTrue(secondsToNextRun() <= 1);
        // Polls for up to 40 × 100 ms = 4 s and stops as soon as a new run is recorded.
        for (int i = 0; i < 40 && runner.getRuns().size() == runs; i++) {
            Thread.sleep(100);
        }
        assertTrue(runner.getRuns().size() > runs, "the rescheduled task fires");

        archive.setPurgeEnabled(false);
        assertNull(secondsToNextRun());
        // The short pause lets a run that was already in flight when purge was disabled finish
        // before the count is taken. The 1.2 s wait then spans more than one every-second firing,
        // so an unchanged count shows the task was removed.
        Thread.sleep(50);
        runs = runner.getRuns().size();
        Thread.sleep(1200);
        assertEquals(runs, runner.getRuns().size(), "a removed task no longer fires");
    }

    @Test
    void getArchiveConfigurationReportsTheSettings() {
        // Archive settings alone, with purge still disabled, must not schedule the task, as the
        // last assertion of this block checks.
        archive.setArchiveEnabled(true);
        archive.setArchiveRetain(10);
        archive.setPurgeOperation("SNAPSHOT");
        ArchiveConfiguration config = archive.getArchiveConfiguration();
        assertTrue(config.isArchiveEnabled());
        assertFalse(config.isPurgeEnabled());
        assertEquals(10, config.getArchiveRetain());
        assertEquals("../archive/transaction", config.getArchiveDirectory());
        assertEquals(ArchiveConfiguration.DeleteOperation.SNAPSHOT, config.getPurgeOperation());
        assertNull(secondsToNextRun(), "archiving alone schedules nothing");

        // An unrecognized operation name is not kept: afterwards the getter reports ALL, not the
        // SNAPSHOT set above.
        archive.setPurgeOperation("BOGUS");
        assertEquals("ALL", archive.getPurgeOperation());
        // Archive settings are put back here by hand because restore resets only purge, cron and
        // operation.
        archive.setArchiveEnabled(false);
        archive.setArchiveRetain(45);
    }
}
