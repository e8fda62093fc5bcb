/*
 * Checks that a JRXML report template placed in a scanned folder is registered under the name in
 * its jasperReport element and then moved to a success subfolder. It also checks that a second
 * file with the same report name is refused, with a ReportConfigurationException as the cause, and
 * is moved to a failure subfolder. The deployer and report manager are shared ServerContext beans,
 * while the deployment service is built over a temporary directory. A last test pins down which
 * file suffixes the deployer accepts.
 */
package com.pb.spectrum.platform.server.config.core.deploy.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.DeploymentService;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JasperReportTemplateDeployerTest {
    private final JasperReportTemplateDeployer deployer = ServerContext.bean("jasperReportTemplateDeployer", JasperReportTemplateDeployer.class);
    private final ReportConfigurationManager reports = ServerContext.bean("reportConfigurationManager", ReportConfigurationManager.class);

    /**
     * Writes a minimal JRXML file and returns its path. The name attribute, not the file name, is
     * the key the template is looked up and removed by later in the test.
     */
    private static Path jrxml(Path dir, String file, String name) throws Exception {
        return Files.writeString(dir.resolve(file), "<?xml version=\"1.0\"?>\n<jasperReport name=\"" + name + "\"><title/></jasperReport>", StandardCharsets.UTF_8);
    }

    @Test
    void aJrxmlDroppedIntoTheFolderIsDeployedAndArchivedAndAgainIsAFailure(@TempDir Path dir) throws Exception {
        // The report manager is shared across tests, so a random suffix keeps this name from
        // clashing with templates left by other runs.
        String name = "Sales" + UUID.randomUUID();
        jrxml(dir, "sales.jrxml", name);
        DeploymentService service = ServerContext.deploymentService(dir);
        service.scan();
        assertNotNull(reports.getReportTemplate(name));
        assertTrue(Files.exists(dir.resolve("success/sales.jrxml")));

        // This file has a different file name but the same report name, so it collides with the
        // template deployed by the scan above.
        Path again = jrxml(dir, "sales2.jrxml", name);
        DeploymentException e = assertThrows(DeploymentException.class, () -> deployer.deploy(again.toUri().toURL()));
        assertInstanceOf(ReportConfigurationException.class, e.getCause());
        assertTrue(Files.exists(dir.resolve("failure/sales2.jrxml")));
        // The file is moved into failure/ rather than copied, so nothing is left at its original
        // path.
        assertFalse(Files.exists(again));
        // Cleanup only runs when every assertion before it passed.
        reports.removeReportTemplate(name);
    }

    @Test
    void onlyALowerCaseJrxmlSuffixIsAccepted(@TempDir Path dir) throws Exception {
        // Acceptance is decided from the URL alone, because none of these files is ever created.
        // The suffix match is case-sensitive, and a plain .xml file is not accepted.
        assertTrue(deployer.accepts(dir.resolve("a.jrxml").toUri().toURL()));
        assertFalse(deployer.accepts(dir.resolve("a.JRXML").toUri().toURL()));
        assertFalse(deployer.accepts(dir.resolve("a.xml").toUri().toURL()));
    }
}
