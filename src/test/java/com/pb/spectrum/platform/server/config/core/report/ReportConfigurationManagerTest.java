/*
 * Tests the report configuration manager: the six system report options, report template storage
 * and publication, and deploying a template from a URL. Templates are built by jrxml as minimal
 * JasperReports documents, with or without an embedded query. They get UUID-suffixed names so that
 * tests sharing the server context do not collide. The published set holds the runtime publisher's
 * registered names and is checked to see which templates reach the runtime.
 */
package com.pb.spectrum.platform.server.config.core.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportType;
import com.pb.spectrum.platform.server.common.reporting.impl.ReportEngine;
import com.pb.spectrum.platform.server.config.api.report.ReportConfiguration;
import com.pb.spectrum.platform.server.config.api.report.ReportConfigurationException;
import com.pb.spectrum.platform.server.config.api.report.ReportTemplateConfiguration;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.report.impl.ReportConfigurationManagerImpl;
import com.pb.spectrum.platform.server.runtime.api.report.ReportRuntimePublisher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportConfigurationManagerTest {
    private final ReportConfigurationManager reports = ServerContext.bean("reportConfigurationManager", ReportConfigurationManager.class);
    /**
     * Taken once per test instance. The assertions on it after later adds and removes expect it to
     * reflect those changes.
     */
    private final Set<String> published = ServerContext.bean("reportRuntimePublisher", ReportRuntimePublisher.class).getRegistered();

    /**
     * The query flag adds a queryString element, which is what makes a stored template report an
     * embedded query.
     */
    static byte[] jrxml(String name, boolean query) {
        return ("<?xml version=\"1.0\"?>\n<!DOCTYPE jasperReport PUBLIC \"-//JasperReports//DTD Report Design//EN\" "
                + "\"http://jasperreports.sourceforge.net/dtds/jasperreport.dtd\">\n<jasperReport name=\"" + name + "\">"
                + (query ? "<queryString><![CDATA[select * from t]]></queryString>" : "") + "</jasperReport>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Arrays.asList, not List.of, because the archive path can be null.
     */
    private static List<Object> values(ReportConfiguration c) {
        return Arrays.asList(c.getStoreSnapshot(), c.getArchiveReport(), c.getArchiveOverwriteExisting(),
                c.getDefaultOutputFormat(), c.getArchiveOutputFilenameTemplateBitmask(), c.getArchivePath());
    }

    @Test
    void theSixReportOptionsAreSetTogetherAndOneByOne() {
        ReportConfigurationManagerImpl impl = (ReportConfigurationManagerImpl) reports;
        // The report configuration ACL type is expected to be registered with the value 2.
        assertEquals(2, ServerContext.bean("aclConfigurationManager", AclConfigurationManager.class).getTypes().get(ReportConfigurationManager.REPORT_CONFIG_ACL_TYPE));
        // The defaults expected before any option is changed.
        assertEquals(Arrays.asList(true, false, false, "pdf", 0, null), values(reports.getSystemReportConfiguration()));

        reports.setSystemReportConfiguration(new ReportConfiguration(false, true, true, "html", 5, "/tmp/reports"));
        assertEquals(List.of(false, true, true, "html", 5, "/tmp/reports"), values(reports.getSystemReportConfiguration()));
        // Passing null leaves the previously set options in place.
        reports.setSystemReportConfiguration(null);
        assertEquals(List.of(false, true, true, "html", 5, "/tmp/reports"), values(reports.getSystemReportConfiguration()));

        // Each setter changes one option, and together they reach the same state a full
        // configuration object would.
        impl.setStoreSnapshot(true);
        impl.setArchiveReport(false);
        impl.setArchiveOverwriteExisting(false);
        impl.setDefaultOutputFormat("xls");
        impl.setArchiveOutputFilenameTemplateBitmask(3);
        impl.setArchivePath(null);
        assertEquals(Arrays.asList(true, false, false, "xls", 3, null), values(reports.getSystemReportConfiguration()));
    }

    @Test
    void templatesAreAddedListedAndRemovedAndOnlyImportedOnesArePublished() throws Exception {
        String imported = "Sales" + UUID.randomUUID();
        String deployed = "Stock" + UUID.randomUUID();
        // Only the Imported template reaches the report engine's templates and the runtime
        // publisher; the Deployed one is stored and listed but not published.
        reports.addReportTemplate(new ReportTemplateDefinition(imported, jrxml(imported, true), ReportType.Imported));
        reports.addReportTemplate(new ReportTemplateDefinition(deployed, jrxml(deployed, false), ReportType.Deployed));

        ReportTemplateConfiguration sales = reports.getReportTemplate(imported);
        assertEquals(ReportType.Imported, sales.getType());
        assertArrayEquals(jrxml(imported, true), sales.getTemplate());
        assertTrue(sales.isHasEmbeddedQuery());
        assertFalse(reports.getReportTemplate(deployed).isHasEmbeddedQuery());
        assertTrue(ServerContext.bean("reportEngine", ReportEngine.class).getTemplates().containsKey(imported));
        assertTrue(published.contains(imported));
        assertFalse(published.contains(deployed));
        assertTrue(reports.listReportTemplates().stream().map(ReportTemplateConfiguration::getName).anyMatch(deployed::equals));
        assertTrue(reports.listImportedReportTemplates().stream().map(ReportTemplateDefinition::getId).anyMatch(imported::equals));
        assertFalse(reports.listImportedReportTemplates().stream().map(ReportTemplateDefinition::getId).anyMatch(deployed::equals));

        // A duplicate name is refused even with a different type and body, and the stored template
        // keeps its embedded query.
        ReportConfigurationException e = assertThrows(ReportConfigurationException.class,
                () -> reports.addReportTemplate(new ReportTemplateDefinition(imported, jrxml(imported, false), ReportType.Deployed)));
        assertEquals("Report template definition already exists: " + imported, e.getMessage());
        assertTrue(reports.getReportTemplate(imported).isHasEmbeddedQuery());
        // An empty name is rejected with the same message used for a null name.
        IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
                () -> reports.addReportTemplate(new ReportTemplateDefinition("", jrxml("", false), ReportType.Imported)));
        assertEquals("reportTemplateDefinition.name cannot be null", empty.getMessage());

        // Removing the same name twice does not throw; afterwards the template is gone and no
        // longer published.
        reports.removeReportTemplate(imported);
        reports.removeReportTemplate(imported);
        assertNull(reports.getReportTemplate(imported));
        assertFalse(published.contains(imported));
        reports.removeReportTemplate(deployed);
        assertNull(reports.getReportTemplate(deployed));
    }

    @Test
    void aJrxmlUrlIsDeployedUnderItsReportNameAndTheDataSchemaListsTheRuntimeTables(@TempDir Path dir) throws Exception {
        String name = "Orders" + UUID.randomUUID();
        Path file = Files.write(dir.resolve("orders.jrxml"), jrxml(name, false));
        // The template is stored under the name inside the jrxml rather than the file name, and as
        // Imported, so it is also published.
        reports.deployReportTemplate(file.toUri().toURL());
        assertEquals(ReportType.Imported, reports.getReportTemplate(name).getType());
        assertTrue(published.contains(name));

        Path broken = Files.writeString(dir.resolve("broken.jrxml"), "<jasperReport");
        // An unparseable jrxml makes the deploy fail with the manager's own exception.
        assertThrows(ReportConfigurationException.class, () -> reports.deployReportTemplate(broken.toUri().toURL()));
        // The data schema lists exactly these two runtime tables, in this order.
        assertEquals(List.of("transactions", "stages"), reports.getDataSchema().getTables());
        reports.removeReportTemplate(name);
    }
}
