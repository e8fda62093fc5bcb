/*
 * Checks that a scheduled task of runnable type LICENSE leads to a new publication on the license
 * runtime publisher. The test logs in as admin, changes a usage restriction, then adds a CRON task
 * on the every-second schedule from TaskConfigurationManagerTest and waits for the published count
 * to grow. The task is removed in a finally block, and the security context is cleared after each
 * test.
 */
package com.pb.spectrum.platform.server.config.core.task;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.await;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.config.api.license.UsageRestrictionUpdate;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseConfigurationManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.license.LicenseRuntimePublisher;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class LicenseUpdateRunnerTest {
    private final TaskConfigurationManager tasks = ServerContext.bean("taskConfigurationManager", TaskConfigurationManager.class);
    private final LicenseConfigurationManagerImpl licenses = ServerContext.bean("licenseConfigurationManager", LicenseConfigurationManagerImpl.class);
    private final LicenseRuntimePublisher publisher = ServerContext.bean("licenseRuntimePublisher", LicenseRuntimePublisher.class);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void scheduledLicenseTaskUpdatesAndPublishesTheLicense() throws Exception {
        login("admin");
        // The count is taken before the restriction update and before the task exists, so
        // publications made earlier do not satisfy the wait; only growth past this snapshot
        // counts.
        int published = publisher.getPublished().size();
        licenses.updateRestriction(new UsageRestrictionUpdate(unique("R"), 1));
        GeneralTask task = tasks.addTask(unique("licence"), "admin", "CRON", "LICENSE", TaskConfigurationManagerTest.EVERY_SECOND, "<license/>");
        try {
            await(() -> publisher.getPublished().size() > published);
        } finally {
            tasks.removeTask(task.getId());
        }
    }
}
