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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArchiveConfigurationManagerTest {
    private final ArchiveConfigurationManagerImpl archive = ServerContext.bean("archiveConfigurationManager", ArchiveConfigurationManagerImpl.class);
    private final SchedulerManager scheduler = ServerContext.bean("schedulerManager", SchedulerManager.class);
    private final GeneralTask task = ServerContext.bean("transactionArchiveTask", GeneralTask.class);

    @AfterEach
    void restore() {
        archive.setPurgeEnabled(false);
        archive.setCronExpression("0 0 0 ? * SUN");
        archive.setPurgeOperation("ALL");
    }

    private String scheduledCron() {
        return scheduler.getCondition(task) == null ? null : scheduler.getCondition(task).getCronExpression();
    }

    @Test
    void purgeSchedulesTheArchiveTaskOnItsCron() throws Exception {
        assertNull(scheduledCron());
        archive.setCronExpression("0 0 1 * * ?");
        assertNull(scheduledCron());

        archive.setPurgeEnabled(true);
        assertEquals("0 0 1 * * ?", scheduledCron());
        int runs = task.getRuns().size();
        archive.setCronExpression("* * * * * ?");
        assertEquals("* * * * * ?", scheduledCron());
        for (int i = 0; i < 40 && task.getRuns().size() == runs; i++) {
            Thread.sleep(100);
        }
        assertTrue(task.getRuns().size() > runs, "the rescheduled task fires");

        archive.setPurgeEnabled(false);
        assertNull(scheduledCron());
        Thread.sleep(50);
        runs = task.getRuns().size();
        Thread.sleep(1200);
        assertEquals(runs, task.getRuns().size(), "a removed task no longer fires");
    }

    @Test
    void getArchiveConfigurationReportsTheSettings() {
        archive.setArchiveEnabled(true);
        archive.setArchiveRetain(10);
        archive.setPurgeOperation("SNAPSHOT");
        ArchiveConfiguration config = archive.getArchiveConfiguration();
        assertTrue(config.isArchiveEnabled());
        assertFalse(config.isPurgeEnabled());
        assertEquals(10, config.getArchiveRetain());
        assertEquals("../archive/transaction", config.getArchiveDirectory());
        assertEquals(ArchiveConfiguration.DeleteOperation.SNAPSHOT, config.getPurgeOperation());
        assertNull(scheduledCron(), "archiving alone schedules nothing");

        archive.setPurgeOperation("BOGUS");
        assertEquals("ALL", archive.getPurgeOperation());
        archive.setArchiveEnabled(false);
        archive.setArchiveRetain(45);
    }
}
