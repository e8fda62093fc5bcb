/*
 * Exercises task configuration through the server beans: adding CRON tasks of type BACKUP, listing
 * and enabling them, disabling and re-enabling them, scheduling them again on initialize, and
 * refusing bad input. Backup runs are observed by giving the composite backupable a Backupable
 * whose backup() callback counts down a latch or bumps a counter. restore() empties that list and
 * clears the login after each test. Each test removes the tasks it adds in a finally block, so a
 * failed assertion does not leave an every-second job firing into later tests.
 */
package com.pb.spectrum.platform.server.config.core.task;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.await;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.lifecycle.Lifecycle;
import com.pb.spectrum.platform.server.common.backup.Backupable;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.SchedulerManager;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.task.runner.backup.CompositeBackupable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class TaskConfigurationManagerTest {
    /**
     * A six-field cron expression with a seconds field and every field a wildcard, so the task is
     * due each second; LicenseUpdateRunnerTest reuses it.
     */
    static final String EVERY_SECOND = "<schedule><cronExpression>* * * * * *</cronExpression></schedule>";
    /**
     * Seconds 0, minutes 0, hours 2 gives one run a day at 02:00, so tests using it rely on the
     * task not firing while they run.
     */
    private static final String DAILY = "<schedule><cronExpression>0 0 2 * * *</cronExpression></schedule>";

    private final TaskConfigurationManager tasks = ServerContext.bean("taskConfigurationManager", TaskConfigurationManager.class);
    private final SchedulerManager scheduler = ServerContext.bean("schedulerManager", SchedulerManager.class);
    private final CompositeBackupable backups = ServerContext.bean("compositeBackupable", CompositeBackupable.class);

    @BeforeEach
    void logInAsAdmin() {
        login("admin");
    }

    @AfterEach
    void restore() {
        backups.setBackupables(new ArrayList<>());
        SecurityContextHolder.clearContext();
    }

    /**
     * The Backupable only runs the given callback on backup() and reports no zip file (null).
     */
    private static Backupable backupable(Runnable onBackup) {
        return new Backupable() {
            @Override
            public void backup() {
                onBackup.run();
            }

            @Override
            public File getZipFile() {
                return null;
            }
        };
    }

    private static List<String> names(List<GeneralTask> list) {
        return list.stream().map(GeneralTask::getName).toList();
    }

    @Test
    void scheduledBackupTaskFiresAndRecordsItsRun() throws Exception {
        CountDownLatch fired = new CountDownLatch(1);
        backups.setBackupables(List.of(backupable(fired::countDown)));
        GeneralTask task = tasks.addTask(unique("nightly"), "admin", "CRON", "BACKUP", EVERY_SECOND, "<backup/>");
        try {
            assertNotNull(task.getId());
            // With the every-second schedule, the first fire time must lie at most 1000 ms after
            // now.
            assertTrue(task.getNextRun().getTime() - System.currentTimeMillis() <= 1000);
            assertTrue(tasks.isTaskExist(task.getName()));
            // The latch shows that the scheduler invoked the backup within five seconds. The await
            // that follows then waits separately for the stored task to get a last-run date.
            assertTrue(fired.await(5, TimeUnit.SECONDS));
            await(() -> tasks.getTask(task.getId()).getLastRun() != null);
        } finally {
            tasks.removeTask(task.getId());
        }
        // After removal the scheduler has no fire time for the task, its name no longer exists,
        // and looking it up by id throws.
        assertNull(scheduler.getNextFireTime(task));
        assertFalse(tasks.isTaskExist(task.getName()));
        assertThrows(TaskConfigurationException.class, () -> tasks.getTask(task.getId()));
    }

    @Test
    void tasksAreListedEnabledAndStampedWithTheirLastRun() throws Exception {
        // The trailing false adds the task disabled, so it has no next run. It still appears in
        // the CRON, all-task and BACKUP listings, but not in the LICENSE one.
        GeneralTask task = tasks.addTask(unique("weekly"), "admin", "CRON", "BACKUP", DAILY, "<backup/>", false);
        try {
            assertNull(task.getNextRun());
            assertTrue(names(tasks.getTasks("CRON")).contains(task.getName()));
            assertTrue(names(tasks.getAllTasks()).contains(task.getName()));
            assertTrue(names(tasks.listTasks(Set.of(GeneralTask.RunnableType.BACKUP))).contains(task.getName()));
            assertFalse(names(tasks.listTasks(Set.of(GeneralTask.RunnableType.LICENSE))).contains(task.getName()));

            // enableTask reports whether it changed anything: it returns true the first time and
            // false when the task is already enabled. Afterwards the stored next run must equal
            // the scheduler's fire time.
            assertTrue(tasks.enableTask(task.getId()));
            assertFalse(tasks.enableTask(task.getId()));
            GeneralTask enabled = tasks.getTask(task.getId());
            assertTrue(enabled.isEnabled());
            assertEquals(scheduler.getNextFireTime(enabled), enabled.getNextRun());

            // A fixed instant rather than the current time, so the equality check shows that
            // taskExecuted stored exactly the given date.
            Date ran = new Date(1_700_000_000_000L);
            tasks.taskExecuted(task.getId(), ran);
            assertEquals(ran, tasks.getTask(task.getId()).getLastRun());
        } finally {
            tasks.removeTask(task.getId());
        }
    }

    @Test
    void disabledTaskStopsRunningUntilEnabledAgain() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        backups.setBackupables(List.of(backupable(runs::incrementAndGet)));
        GeneralTask task = tasks.addTask(unique("toggled"), "admin", "CRON", "BACKUP", EVERY_SECOND, "<backup/>");
        try {
            GeneralTask disabled = tasks.getTask(task.getId());
            // Disabling goes through updateTask with the task read back by id and its enabled flag
            // set to false; the scheduler must then report no fire time.
            disabled.setEnabled(false);
            tasks.updateTask(disabled);
            assertNull(scheduler.getNextFireTime(disabled));
            // The first sleep lets any run started before the disable finish. The count is then
            // sampled and must stay unchanged over the next 2.2 seconds, which is more than two
            // ticks of the every-second schedule.
            Thread.sleep(1000);
            int before = runs.get();
            Thread.sleep(2200);
            assertEquals(before, runs.get());

            assertTrue(tasks.enableTask(task.getId()));
            await(() -> runs.get() > before);
        } finally {
            tasks.removeTask(task.getId());
        }
    }

    @Test
    void storedTasksAreScheduledAgainAtStartUnlessDisabled() throws Exception {
        GeneralTask task = tasks.addTask(unique("restart"), "admin", "CRON", "BACKUP", DAILY, "<backup/>");
        GeneralTask off = tasks.addTask(unique("off"), "admin", "CRON", "BACKUP", DAILY, "<backup/>", false);
        try {
            // Deleting only the scheduler entry keeps the stored task but clears its next run.
            // initialize() must then schedule it again, while leaving the disabled task
            // unscheduled.
            scheduler.deleteTask(task);
            assertNull(tasks.getTask(task.getId()).getNextRun());

            ((Lifecycle) tasks).initialize();

            assertNotNull(tasks.getTask(task.getId()).getNextRun());
            assertNull(scheduler.getNextFireTime(off));
        } finally {
            tasks.removeTask(task.getId());
            tasks.removeTask(off.getId());
        }
    }

    @Test
    void unknownIdsNullTasksAndUnknownTypesAreRefused() {
        // Each refusal is pinned by exact message or exception type: an unknown id, a null task,
        // and the unknown runnable type FOO, which surfaces as IllegalArgumentException.
        assertEquals("Task not found for id nope",
                assertThrows(TaskConfigurationException.class, () -> tasks.getTask("nope")).getMessage());
        assertEquals("Task cannot be null.",
                assertThrows(TaskConfigurationException.class, () -> tasks.updateTask(null)).getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> tasks.addTask(unique("bad"), "admin", "CRON", "FOO", DAILY, "<r/>"));
    }
}
