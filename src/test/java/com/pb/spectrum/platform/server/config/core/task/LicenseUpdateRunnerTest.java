package com.pb.spectrum.platform.server.config.core.task;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.config.api.license.UsageRestrictionUpdate;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.license.impl.LicenseConfigurationManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.license.LicenseRuntimePublisher;

import java.util.UUID;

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
        int published = publisher.getPublished().size();
        licenses.updateRestriction(new UsageRestrictionUpdate("R-" + UUID.randomUUID(), 1));
        GeneralTask task = tasks.addTask("licence-" + UUID.randomUUID(), "admin", "CRON", "LICENSE",
                "<schedule><cronExpression>* * * * * *</cronExpression></schedule>", "<license/>");
        try {
            long deadline = System.currentTimeMillis() + 5000;
            while (publisher.getPublished().size() == published && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(publisher.getPublished().size() > published);
        } finally {
            tasks.removeTask(task.getId());
        }
    }
}
