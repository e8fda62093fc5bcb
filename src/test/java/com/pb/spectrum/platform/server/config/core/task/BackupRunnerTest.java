/*
 * Checks that a copy of the backup runner backs up every item of the composite backupable in list
 * order and carries on past an item that throws. Noting appends its name to a shared list on each
 * backup, so order and completeness can be read back afterwards. The composite bean is shared, so
 * its list is reset after each test.
 */
package com.pb.spectrum.platform.server.config.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pb.spectrum.platform.server.common.backup.Backupable;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskRunner;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.task.runner.backup.BackupRunner;
import com.pb.spectrum.platform.server.config.core.task.runner.backup.CompositeBackupable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BackupRunnerTest {
    private final BackupRunner runner = ServerContext.bean("backupRunner", BackupRunner.class);
    private final CompositeBackupable composite = ServerContext.bean("compositeBackupable", CompositeBackupable.class);

    /** A backupable that notes its name when backed up, failing if told to. */
    record Noting(String name, boolean fails, List<String> done) implements Backupable {
        @Override
        public void backup() throws Exception {
            // The name is recorded before the possible throw, so a failing item still shows up in
            // the list.
            done.add(name);
            if (fails) {
                throw new IllegalStateException(name + " failed");
            }
        }

        @Override
        public File getZipFile() {
            // Noting produces no zip file.
            return null;
        }
    }

    @AfterEach
    void restore() {
        composite.setBackupables(new ArrayList<>());
    }

    @Test
    void runnerCopyBacksUpEachItemInOrderPastAFailure() {
        List<String> done = new ArrayList<>();
        composite.setBackupables(List.of(new Noting("a", false, done), new Noting("b", true, done), new Noting("c", false, done)));

        // prototype hands back a fresh runner that has no task yet.
        GeneralTaskRunner copy = runner.prototype();
        assertNull(copy.getTask());
        // A cron-conditioned BACKUP task owned by "admin".
        GeneralTask task = GeneralTask.create("backup-order", "admin", GeneralTask.ConditionType.CRON,
                GeneralTask.RunnableType.BACKUP, "<schedule/>", "<backup/>", true);
        copy.setTask(task);
        copy.runTask();

        // "c" still ran after "b" threw, and runTask let no exception out into the test.
        assertEquals(List.of("a", "b", "c"), done);
        assertSame(task, copy.getTask());
        // The runner's type is taken as BACKUP.
        assertEquals(GeneralTask.RunnableType.BACKUP, copy.getType());
    }
}
