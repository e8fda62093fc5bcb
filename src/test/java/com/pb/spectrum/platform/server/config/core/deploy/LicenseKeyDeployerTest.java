/*
 * Covers the licence key deployer. A scan over a folder with an unreadable .key file moves that
 * file into a failure subfolder and leaves the current licence and the published licence count
 * unchanged. A file whose extension is upper case is ignored. Calling deploy on a file that does
 * not exist surfaces a FileNotFoundException two levels down the cause chain.
 */
package com.pb.spectrum.platform.server.config.core.deploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.DeploymentService;
import com.pb.spectrum.platform.server.config.api.license.License;
import com.pb.spectrum.platform.server.config.api.license.LicenseConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.deploy.licensekey.LicenseKeyDeployer;
import com.pb.spectrum.platform.server.config.core.license.LicenseConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.license.LicenseRuntimePublisher;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseKeyDeployerTest {
    private final LicenseKeyDeployer deployer = ServerContext.bean("licenseKeyDeployer", LicenseKeyDeployer.class);
    private final LicenseConfigurationManager licenses = ServerContext.bean("licenseConfigurationManager", LicenseConfigurationManager.class);
    private final LicenseRuntimePublisher publisher = ServerContext.bean("licenseRuntimePublisher", LicenseRuntimePublisher.class);

    @Test
    void aDroppedKeyFileIsRefusedAndArchivedAsAFailure(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("refused.key"), "this is not a licence key");
        Path upperCase = Files.writeString(dir.resolve("LICENSE.KEY"), "this is not a licence key");
        // The count is taken before the scan, so a refused key must not publish anything new.
        int published = publisher.getPublished().size();
        DeploymentService service = ServerContext.deploymentService(dir);

        service.scan();

        // A refused file is moved, not deleted: it appears under failure/ and is gone from the
        // folder itself.
        assertTrue(Files.exists(dir.resolve("failure").resolve("refused.key")));
        assertFalse(Files.exists(dir.resolve("refused.key")));
        // The extension match is case-sensitive, so LICENSE.KEY is neither accepted nor moved.
        assertFalse(deployer.accepts(upperCase.toUri().toURL()));
        assertTrue(Files.exists(upperCase));
        License license = licenses.getLicense();
        assertEquals("License Manager - Auto-generated license", license.getName());
        assertTrue(license.getModules().isEmpty());
        assertEquals(published, publisher.getPublished().size());
    }

    @Test
    void aMissingKeyFileFailsTheDeployment(@TempDir Path dir) throws Exception {
        DeploymentException e = assertThrows(DeploymentException.class, () -> deployer.deploy(dir.resolve("missing.key").toUri().toURL()));
        // The expected chain is DeploymentException, then LicenseConfigurationException, then
        // FileNotFoundException; each assertInstanceOf returns its cast argument, which lets the
        // checks nest.
        assertInstanceOf(FileNotFoundException.class, assertInstanceOf(LicenseConfigurationException.class, e.getCause()).getCause());
    }
}
