/*
 * Exercises a whole folder scan. Files of several kinds are dropped into one temporary folder,
 * DeploymentService.scan hands each to the manager that handles it, and a later scan after a file
 * is deleted undeploys it. console() builds the view archive packs, named by a per-instance UUID
 * so registrations from other tests don't interfere. The second test checks that a refused pack
 * does not stop a later scan from deploying a good one.
 */
package com.pb.spectrum.platform.server.config.core.deploy;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.deploy.DeploymentService;
import com.pb.spectrum.platform.server.common.audit.model.AuditLogHandler;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.history.impl.HistoryConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.viewarchive.ViewArchiveConfigurationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeploymentFolderTest {
    private final HistoryConfigurationManagerImpl history = ServerContext.bean("historyConfigurationManager", HistoryConfigurationManagerImpl.class);
    private final AuditLogHandler audit = ServerContext.bean("auditLogHandler", AuditLogHandler.class);
    private final ViewArchiveConfigurationManager views = ServerContext.bean("viewArchiveConfigurationManager", ViewArchiveConfigurationManager.class);
    /**
     * JUnit creates one instance per test method, so each test gets its own id; it names the view
     * archive and tags the audit entries.
     */
    private final String run = UUID.randomUUID().toString();

    /**
     * Builds a .console zip with a manifest and a viewarchive.xml whose archive name is the run
     * id, so getViewArchive(run) finds it after deployment.
     */
    private Path console(Path dir, String name) throws IOException {
        return zip(dir.resolve(name + ".console"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n",
                "viewarchive.xml", "<viewArchive name=\"" + run + "\" version=\"1\"><stage>Geo Coder</stage></viewArchive>");
    }

    @Test
    void droppedFilesReachTheirManagersAndARemovedOneIsUndeployed(@TempDir Path dir) throws Exception {
        // The content is three arbitrary bytes; the test only checks that the history manager
        // registers this very file under its file name.
        Path historyArchive = Files.write(dir.resolve(run + "_history.zip"), new byte[] {1, 2, 3});
        String entry = "{\"run\":\"" + run + "\",\"event\":\"Create\"}";
        zip(dir.resolve(run + "_audit.zip"), "a.json", entry, "b.json", entry);
        Path console = console(dir, "views");
        // No deployer handles this file, so it must still be in the folder after the scan.
        Path other = Files.writeString(dir.resolve("notes.txt"), "not for a deployer");
        DeploymentService service = ServerContext.deploymentService(dir);

        service.scan();

        assertEquals(historyArchive.toFile(), history.getArchiveFile(run + "_history.zip"));
        assertEquals(2, audit.getEntries().stream().filter(e -> run.equals(e.get("run"))).count());
        assertNotNull(views.getViewArchive(run));
        assertTrue(Files.exists(other));

        // Deleting the pack and scanning again is what triggers undeployment; the lookup then
        // returns null.
        Files.delete(console);
        service.scan();
        assertNull(views.getViewArchive(run));
    }

    @Test
    void aConsoleWithoutViewArchiveXmlIsRefusedAndTheFolderGoesOn(@TempDir Path dir) throws Exception {
        // This pack has no viewarchive.xml, so no archive named after the run may be registered.
        zip(dir.resolve("empty.console"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
        DeploymentService service = ServerContext.deploymentService(dir);
        service.scan();
        assertTrue(views.getRegisteredViewArchives().stream().noneMatch(v -> run.equals(v.getName())));

        // The good pack is added to the same folder and service afterward and must still deploy on
        // the next scan.
        console(dir, "good");
        service.scan();
        assertNotNull(views.getViewArchive(run));
    }
}
