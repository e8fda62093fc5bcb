/*
 * Drives the audit log archive deployer directly against the shared server beans. One test zips
 * three identical JSON entries into an _audit.zip and deploys it, then checks that the entries
 * reach the audit log handler, that the archive is deleted and that the deployment itself is
 * audit-logged. The other test checks that an archive holding a non-JSON entry fails with a
 * DeploymentException and stays on disk.
 */
package com.pb.spectrum.platform.server.config.core.deploy;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.platform.server.common.audit.model.AuditLogHandler;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.deploy.audit.AuditLogArchiveDeployer;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditLogArchiveDeployerTest {
    /**
     * The beans come from the one shared server context, so they keep entries written by other
     * tests.
     */
    private final AuditLogArchiveDeployer deployer = ServerContext.bean("auditLogArchiveDeployer", AuditLogArchiveDeployer.class);
    private final AuditLogHandler handler = ServerContext.bean("auditLogHandler", AuditLogHandler.class);
    private final AuditLogger auditLogger = ServerContext.bean("auditLogger", AuditLogger.class);

    @Test
    void auditArchiveIsImportedLoggedAndRemoved(@TempDir Path dir) throws Exception {
        // A fresh UUID goes into every entry, so only this run's entries are counted among those
        // the shared handler already holds.
        String run = UUID.randomUUID().toString();
        String entry = "{\"run\":\"" + run + "\",\"event\":\"Create\",\"user\":\"admin\"}";
        File archive = zip(dir.resolve("node1_audit.zip"), "entry0.json", entry, "entry1.json", entry, "entry2.json", entry).toFile();
        // A plain .zip name is refused, while the same base name with the _audit suffix is
        // accepted.
        assertFalse(deployer.accepts(dir.resolve("node1.zip").toUri().toURL()));
        assertTrue(deployer.accepts(archive.toURI().toURL()));

        deployer.deploy(archive.toURI().toURL());

        // Three entries were zipped, so exactly three handler entries carrying this run value are
        // expected, one per JSON file.
        assertEquals(3, handler.getEntries().stream().filter(e -> run.equals(e.get("run"))).count());
        assertFalse(archive.exists());
        // The deployer logs its own action under the object id Audit Log, with the archive name
        // and the entry count in the message.
        assertTrue(auditLogger.getEntries().stream().anyMatch(e -> "Audit Log".equals(e.event.getObjectId())
                && "Deployed audit log archive node1_audit.zip: 3 entries".equals(e.message)));
        // Deploying the same URL again after the archive was removed must complete without
        // throwing.
        deployer.deploy(archive.toURI().toURL());
    }

    @Test
    void unreadableArchiveIsKeptAndReported(@TempDir Path dir) throws Exception {
        // The second entry is not JSON, so the deployment must throw with the given message prefix
        // and leave the archive in place.
        File archive = zip(dir.resolve("broken_audit.zip"), "entry0.json", "{\"event\":\"Create\"}", "entry1.json", "not json").toFile();
        DeploymentException failed = assertThrows(DeploymentException.class, () -> deployer.deploy(archive.toURI().toURL()));
        assertTrue(failed.getMessage().startsWith("Error deploying audit log archive"));
        assertTrue(archive.exists());
    }
}
