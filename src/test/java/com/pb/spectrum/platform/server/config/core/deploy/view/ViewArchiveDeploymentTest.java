/*
 * Checks that a view archive, a zip with a manifest and views/ViewArchive.XML, is read by
 * ViewArchiveDeployment.deploy() and then taken by ViewConfigurationInstaller. The installer
 * registers the archive with ViewArchiveConfigurationManager under the name from the XML and
 * removes it again on uninstall. An archive that holds only a manifest makes deploy() fail with a
 * DeploymentException naming the file's absolute path.
 */
package com.pb.spectrum.platform.server.config.core.deploy.view;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.deploy.DeploymentException;
import com.pb.spectrum.platform.server.config.api.viewarchive.LocalViewArchiveRegistration;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.viewarchive.ViewArchiveConfigurationManager;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewArchiveDeploymentTest {
    private final ViewConfigurationInstaller installer = ServerContext.bean("viewConfigurationInstaller", ViewConfigurationInstaller.class);
    private final ViewArchiveConfigurationManager views = ServerContext.bean("viewArchiveConfigurationManager", ViewArchiveConfigurationManager.class);

    @Test
    void aViewArchiveIsReadInstalledAndUninstalled(@TempDir Path dir) throws Exception {
        // The zip helper is called with the target path, then entry names each followed by that
        // entry's content.
        Path file = zip(dir.resolve("views.console"),
                "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nImplementation-Name: Views\n",
                "views/ViewArchive.XML", "<viewArchive name=\"MyViews\" version=\"2.1\"><stage>Geo Coder</stage><stage>Router</stage></viewArchive>");
        ViewArchiveDeployment deployment = new ViewArchiveDeployment(file.toUri().toURL());
        // The archive is read here, before the installer is asked whether it accepts the
        // deployment.
        deployment.deploy();
        assertTrue(installer.accepts(deployment));

        installer.install(deployment);
        // The registration carries the name and version attributes from the XML, the stage
        // elements in document order, and the URL of the archive file.
        LocalViewArchiveRegistration registered = (LocalViewArchiveRegistration) views.getViewArchive("MyViews");
        assertEquals("2.1", registered.getVersion());
        assertEquals(List.of("Geo Coder", "Router"), registered.getStages());
        assertEquals(file.toUri().toURL(), registered.getUrl());
        assertTrue(views.getRegisteredViewArchives().stream().anyMatch(v -> v.getName().equals("MyViews")));

        installer.uninstall(deployment);
        // After uninstall, a lookup by the same name returns null rather than a stale entry.
        assertNull(views.getViewArchive("MyViews"));
    }

    @Test
    void anArchiveWithoutMetadataIsRefused(@TempDir Path dir) throws Exception {
        // Holds only a manifest, so there is no view metadata to read.
        Path file = zip(dir.resolve("empty.console"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n");
        DeploymentException e = assertThrows(DeploymentException.class, () -> new ViewArchiveDeployment(file.toUri().toURL()).deploy());
        assertEquals("Unable to deploy view archive [" + file.toFile().getAbsolutePath() + "]", e.getMessage());
    }
}
