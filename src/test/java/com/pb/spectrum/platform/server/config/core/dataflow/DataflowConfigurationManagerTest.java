/*
 * Tests the dataflow configuration manager over the shared server context. It covers adding,
 * listing, paging and deleting flows, check-out locking between users, exposing subflows as
 * stages, export and import, templates, and lookups of the flows that use a stage or report
 * template. FlowFixtures builds flow definitions and deployed stages with unique names. login sets
 * the acting user, who becomes creator, last modifier and lock owner. The persistence manager is
 * read directly to see who holds a lock, and the security context is cleared after each test so
 * one test's user doesn't carry into the next.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.connect;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.dataflow;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.deployed;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.deployedStage;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowConfigurationException;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowDescriptor;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateConfiguration;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowTemplateSpecification;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.flow.FlowListDescriptor;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.dataflow.exposure.DataflowExposureHandler;
import com.pb.spectrum.platform.server.config.core.dataflow.impl.DataflowConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.flow.FlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.TestSettings;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.versioning.VersionHistory;
import com.pb.spectrum.platform.server.config.persistence.api.dataflow.DataflowPersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimePublisher;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class DataflowConfigurationManagerTest {
    private final DataflowConfigurationManagerImpl dataflows = ServerContext.bean("dataflowConfigurationManager", DataflowConfigurationManagerImpl.class);
    private final FlowConfigurationManager flows = ServerContext.bean("flowConfigurationManager", FlowConfigurationManager.class);
    private final StageConfigurationManager stages = ServerContext.bean("stageConfigurationManager", StageConfigurationManager.class);
    private final DataflowPersistenceManager store = ServerContext.bean("dataflowPersistenceManager", DataflowPersistenceManager.class);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    @SuppressWarnings("unchecked")
    void definitionsAreAddedListedPagedAndDeletedWithTheCleanUpsOfTheirType() throws Exception {
        login("alice");
        String name = unique("DF");
        // Adding a flow as alice also checks it out to her, as the detailed listing below shows.
        dataflows.addDataflow(dataflow(name, DataflowType.Job, "Read from File"));

        assertTrue(dataflows.dataflowExists(name));
        DataflowVersionDefinition stored = dataflows.getDataflow(name);
        assertEquals("alice", stored.getCreatedBy());
        assertEquals(name, dataflows.getDataflowVersion(stored.getId()).getName());
        assertEquals(1, dataflows.loadCurrent(name).getStages().size());
        DataflowDescriptor detailed = dataflows.listDataflowsFullDetails().stream().filter(d -> d.getName().equals(name)).findFirst().orElseThrow();
        assertEquals("alice", detailed.getCheckedOutUser());
        // A newly added flow is listed as not exposed.
        assertFalse(dataflows.listDataflows().stream().filter(d -> d.getName().equals(name)).findFirst().orElseThrow().isExposed());
        // The paged listing, filtered by this flow's unique name, returns just this flow.
        assertEquals(List.of(name), dataflows.listDataflows(10, 0, name, "name", true).stream().map(FlowListDescriptor::getName).toList());
        assertTrue(dataflows.countAll() >= 1);

        List<String> cleaned = new ArrayList<>();
        // The cleanup map is the live bean, so the Job entry is added only for this delete and
        // removed in finally to keep other deletes unaffected.
        Map<DataflowType, List<DataflowCleanup>> cleanups = ServerContext.bean("dataflowCleanups", Map.class);
        cleanups.put(DataflowType.Job, List.of(d -> cleaned.add(d.getName())));
        try {
            dataflows.deleteDataflow(name);
        } finally {
            cleanups.remove(DataflowType.Job);
        }
        assertFalse(dataflows.dataflowExists(name));
        // Deleting a Job ran each cleanup registered for that type, passing the deleted
        // definition.
        assertEquals(List.of(name), cleaned);
    }

    @Test
    void takenNamesAndUnknownFlowsAreRefused() throws Exception {
        login("alice");
        String name = unique("DF");
        dataflows.addDataflow(dataflow(name, DataflowType.Job));
        // A name already used by another flow is refused with this exact message, and so is a name
        // used by a deployed stage.
        assertEquals("Unable to add dataflow. An entity with the name [" + name + "] already exists.",
                assertThrows(DataflowConfigurationException.class, () -> dataflows.addDataflow(dataflow(name, DataflowType.Job))).getMessage());
        String stageName = deployedStage();
        assertThrows(DataflowConfigurationException.class, () -> dataflows.addDataflow(dataflow(stageName, DataflowType.Job)));

        String unknown = unique("nope");
        // Updating or checking out a name that does not exist fails, and the message carries the
        // name.
        assertTrue(assertThrows(DataflowConfigurationException.class, () -> dataflows.updateDataflow(dataflow(unknown, DataflowType.Job)))
                .getMessage().endsWith("Dataflow does not exist. Update failed: " + unknown));
        assertEquals("Unable to checkout dataflow " + unknown, assertThrows(DataflowConfigurationException.class, () -> dataflows.checkOut(unknown)).getMessage());
    }

    @Test
    void aFlowIsLockedByOneUserUntilItIsCheckedInForcedOrUnlocked() throws Exception {
        login("alice");
        String name = unique("DF");
        dataflows.addDataflow(dataflow(name, DataflowType.Job));
        // The saved version id is kept so that exact version can be loaded later.
        String version = flows.getCurrentSavedId(name);

        login("bob");
        // Bob cannot check in a flow that alice has checked out.
        assertEquals("Dataflow currently checked out to alice",
                assertThrows(DataflowConfigurationException.class, () -> dataflows.checkIn(name)).getMessage());
        // Loaded by bob, the flow shows as locked by alice and read-only.
        DataFlowDefinitionWithCheckedOutInfo seen = dataflows.loadDataFlow(name, version, true);
        assertTrue(seen.isLocked() && seen.isReadOnly());
        assertEquals("alice", seen.getLockedByUser());
        assertEquals(name, seen.getDataFlowVersionDefinition().getName());

        // forceCheckIn takes the lock from alice: the store now lists bob as the holder, and the
        // flow is no longer read-only for him.
        dataflows.forceCheckIn(name);
        assertFalse(dataflows.loadDataFlow(name, version, true).isReadOnly());
        assertEquals("bob", store.getCheckedOutUser(name));

        login("alice");
        // Now alice is the one whose update is refused.
        assertTrue(assertThrows(DataflowConfigurationException.class, () -> dataflows.updateDataflow(dataflow(name, DataflowType.Job)))
                .getMessage().endsWith("Dataflow currently checked out to bob"));
        // Alice can unlock even though bob holds the lock, and afterwards nobody holds it.
        dataflows.unlock(name);
        assertNull(store.getCheckedOutUser(name));
        dataflows.checkOut(name);
        // After her own checkout, alice's update records her as last modifier and keeps the same
        // version id.
        dataflows.updateDataflow(dataflow(name, DataflowType.Job, "Writer"));
        assertEquals("alice", dataflows.getDataflow(name).getLastModifiedBy());
        assertEquals(version, dataflows.getDataflow(name).getId());
        dataflows.checkIn(name);
        assertNull(store.getCheckedOutUser(name));
        // Check-in releases the lock, so loading shows the flow unlocked.
        assertFalse(dataflows.loadDataFlow(name, version, false).isLocked());

        String other = unique("DF");
        dataflows.addDataflow(dataflow(other, DataflowType.Job));
        // Loading a flow with another flow's version id is refused.
        assertEquals("Version not found on the system", assertThrows(DataflowConfigurationException.class,
                () -> dataflows.loadDataFlow(name, flows.getCurrentSavedId(other), false)).getMessage());
    }

    @Test
    void anExposedSubflowBecomesAStageUntilUnexposedAndIsRegisteredAgainAtStart() throws Exception {
        login("alice");
        String subflow = unique("SF");
        String job = unique("JOB");
        // Both flows use a deployed stage so they can be exposed.
        dataflows.addDataflow(dataflow(subflow, DataflowType.Subflow, deployedStage()));
        dataflows.addDataflow(dataflow(job, DataflowType.Job, deployedStage()));

        // Exposing a Subflow by version id registers a stage named after the flow and publishes
        // its runtime registration.
        assertTrue(dataflows.expose(flows.getCurrentSavedId(subflow)).isSuccess());
        assertTrue(dataflows.isDataFlowExposed(subflow));
        assertTrue(dataflows.listDataflows().stream().anyMatch(d -> d.getName().equals(subflow) && d.isExposed()));
        assertEquals(subflow, stages.getStage(subflow).getDataflow());
        assertNotNull(ServerContext.bean("stageRuntimePublisher", StageRuntimePublisher.class).getRegistration(subflow));
        // A Job can be exposed as well, but it gets no stage.
        dataflows.expose(flows.getCurrentSavedId(job));
        assertTrue(dataflows.isDataFlowExposed(job));
        assertNull(stages.getStage(job));

        // With the stage removed behind the manager's back, initializing the exposure handler
        // registers it again for the still-exposed subflow.
        stages.unregisterStage(stages.getStage(subflow), false);
        ServerContext.bean("dataflowExposureHandler", DataflowExposureHandler.class).initialize();
        assertNotNull(stages.getStage(subflow));

        // Unexposing removes both the stage and the runtime registration.
        dataflows.unexpose(subflow);
        assertFalse(dataflows.isDataFlowExposed(subflow));
        assertNull(stages.getStage(subflow));
        assertNull(ServerContext.bean("stageRuntimePublisher", StageRuntimePublisher.class).getRegistration(subflow));
        // expose and unexpose reject null with IllegalArgumentException.
        assertEquals("versionId cannot be null", assertThrows(IllegalArgumentException.class, () -> dataflows.expose(null)).getMessage());
        assertEquals("dataflowName cannot be null", assertThrows(IllegalArgumentException.class, () -> dataflows.unexpose(null)).getMessage());
    }

    @Test
    void anExportImportsAgainWithItsStagesEmbeddedFlowReportsAndExposure() throws Exception {
        login("alice");
        String name = unique("DF");
        DataflowVersionDefinition dataflow = dataflow(name, DataflowType.Subflow, "Read from File");
        // These settings hold an escaped ampersand inside a URL, and the round trip below must
        // give back the same text.
        dataflow.getStages().iterator().next().setSettings("<settings><url>file:/data/in.csv?a=1&amp;b=2</url></settings>");
        DataflowStageDefinition embedded = new DataflowStageDefinition("embeddedflow", "Inner");
        // The embedded stage carries a whole child flow, which must survive export and import.
        embedded.setChildDataflowVersionDefinition(dataflow("Inner", DataflowType.Subflow, "Writer"));
        dataflow.getStages().add(embedded);
        dataflow.getReports().add(new DataflowReportDefinition("Summary", "Template1"));
        dataflows.addDataflow(dataflow);
        dataflows.checkIn(name);

        String xml = dataflows.exportDataflowByID(name);
        // The export text starts with an XML comment.
        assertTrue(xml.startsWith("<!--Exported "), xml);
        // Import without overwrite refuses an existing flow, and the reason is on the cause.
        assertEquals("Dataflow already exists.", assertThrows(DataflowConfigurationException.class,
                () -> dataflows.importDataflow(xml, false)).getCause().getMessage());
        // With overwrite the import replaces the flow, records system as last modifier, and leaves
        // a version-history entry whose name starts with Backed up.
        assertEquals(name, dataflows.importDataflow(xml, true).getName());
        assertEquals("system", dataflows.getDataflow(name).getLastModifiedBy());
        assertTrue(ServerContext.bean("versionConfigurationManager", VersionConfigurationManager.class).getVersionHistory(name, EntityType.Dataflow)
                .stream().map(VersionHistory::getName).anyMatch(v -> v != null && v.startsWith("Backed up ")));

        dataflows.deleteDataflow(name);
        // After a delete, import without overwrite recreates the flow with its type, escaped
        // settings, embedded child stages and report template intact.
        dataflows.importDataflow(xml, false);
        DataflowVersionDefinition back = dataflows.getDataflow(name);
        assertEquals(DataflowType.Subflow, back.getType());
        // The stages are copied into a list so they can be read by position: the reader first, the
        // embedded flow second.
        List<DataflowStageDefinition> backStages = new ArrayList<>(back.getStages());
        assertEquals("<settings><url>file:/data/in.csv?a=1&amp;b=2</url></settings>", backStages.get(0).getSettings());
        assertEquals("Writer", backStages.get(1).getChildDataflowVersionDefinition().getStages().iterator().next().getLabel());
        assertEquals("Template1", back.getReports().iterator().next().getReportTemplateName());
        // parseDataflowXML reads the exported XML as UTF-8 bytes into a definition with the same
        // name.
        assertEquals(name, dataflows.parseDataflowXML(xml.getBytes(StandardCharsets.UTF_8)).getName());
        // This flow was never exposed, so the import is not exposed either.
        assertFalse(dataflows.isDataFlowExposed(name));

        // Exporting with the exposed flag requires the flow to be exposed.
        assertEquals("Specified dataflow is not exposed ID=[" + name + "]",
                assertThrows(DataflowConfigurationException.class, () -> dataflows.exportDataflowByID(name, true)).getMessage());
        String valid = unique("DF");
        dataflows.addDataflow(dataflow(valid, DataflowType.Subflow, deployedStage()));
        dataflows.expose(flows.getCurrentSavedId(valid));
        // An export taken while the flow is exposed carries the exposure. Delete removes the
        // stage, and import exposes the flow again and registers its stage.
        String exposedXml = dataflows.exportDataflowByID(valid, true);
        dataflows.deleteDataflow(valid);
        assertNull(stages.getStage(valid));
        dataflows.importDataflow(exposedXml, false);
        assertTrue(dataflows.isDataFlowExposed(valid));
        assertNotNull(stages.getStage(valid));
        // Exporting an unknown id fails with the id in the message.
        assertEquals("Specified dataflow does not exist ID=[nope]",
                assertThrows(DataflowConfigurationException.class, () -> dataflows.exportDataflowByID("nope")).getMessage());
    }

    @Test
    void withNobodyLoggedInAnImportedFlowIsOwnedByTheSystemAndLeftCheckedIn() throws Exception {
        login("alice");
        String name = unique("DF");
        dataflows.addDataflow(dataflow(name, DataflowType.Job));
        dataflows.checkIn(name);
        String xml = dataflows.exportDataflowByID(name);
        dataflows.deleteDataflow(name);
        // The security context is cleared so that no user is logged in during the import.
        SecurityContextHolder.clearContext();

        dataflows.importDataflow(xml, false);
        // The imported flow's creator is system, and no lock is held on it.
        assertEquals("system", dataflows.getDataflow(name).getCreatedBy());
        assertNull(store.getCheckedOutUser(name));
    }

    @Test
    void templatesAreRegisteredOnceWithTheirVariablesReplaced() throws Exception {
        String name = unique("T");
        // The template XML has a ${data.dir} placeholder, which registration replaces with the
        // mapped value /data.
        DataflowTemplateSpecification specification = new DataflowTemplateSpecification("<imported_dataflow exposed=\"false\"><dataflow name=\""
                + name + "\" type=\"Job\"><stage name=\"Read\" label=\"Read\"><settings>${data.dir}/in.csv</settings></stage></dataflow></imported_dataflow>");
        specification.getVariableReplacements().put("data.dir", "/data");
        specification.setVendor("V");
        specification.setVersion("1.0");
        DataflowTemplateConfiguration template = new DataflowTemplateConfiguration(specification);

        dataflows.register(template);
        DataflowVersionDefinition registered = dataflows.getTemplate(name);
        // Vendor and version come from the specification, and the settings show the replaced path.
        assertEquals(List.of("V", "1.0", "/data/in.csv"), List.of(registered.getVendor(), registered.getVersion(),
                registered.getStages().iterator().next().getSettings()));
        assertTrue(dataflows.getTemplateNames().contains(name));
        assertTrue(dataflows.getAllTemplates().contains(registered));
        // Registering the same template a second time is refused.
        assertEquals("Dataflow template [" + name + "] already deployed",
                assertThrows(DataflowConfigurationException.class, () -> dataflows.register(template)).getMessage());
        dataflows.unregister(template);
        assertNull(dataflows.getTemplate(name));
    }

    @Test
    void flowsAreFoundByStageDirectlyAndThroughSubflowsAndByReportTemplateAndUnpublishedTogether() throws Exception {
        login("alice");
        String stageName = unique("S");
        String template = unique("Template");
        String a = unique("A");
        String b = unique("B");
        // Flow A is a Subflow using the new stage. It carries a report fed from that stage, and
        // the template it names is added first.
        DataflowVersionDefinition dataflowA = dataflow(a, DataflowType.Subflow, deployed(stageName, null));
        ServerContext.bean("reportConfigurationManager", ReportConfigurationManager.class).addReportTemplate(
                new ReportTemplateDefinition(template, "<jasperReport/>".getBytes(StandardCharsets.UTF_8), ReportType.Imported));
        DataflowReportDefinition report = new DataflowReportDefinition("R", template);
        report.getReportInputs().add(new DataflowReportInputDefinition("in", dataflowA.getStages().iterator().next()));
        dataflowA.getReports().add(report);
        dataflows.addDataflow(dataflowA);
        // Flow B is a Job whose only stage is subflow A, so B uses the stage only through A.
        dataflows.addDataflow(dataflow(b, DataflowType.Job, a));

        // Without the transitive flag only A is found; with it, B is found too, through A.
        assertEquals(Set.of(a), dataflows.getConnectedDataflowsByStage(stageName, false));
        assertEquals(Set.of(a, b), dataflows.getConnectedDataflowsByStage(stageName, true));
        assertTrue(dataflows.isConnectedToDataflow(stageName));
        assertFalse(dataflows.isConnectedToDataflow(unique("unused")));
        // Looking up A as a stage name finds B, the flow that uses it.
        assertEquals(List.of(b), dataflows.listConnectedDataflowsByStage(a).stream().map(DataflowDescriptor::getName).toList());
        assertEquals(Set.of(a), dataflows.getConnectedDataflowsByReportTemplate(template));
        // A null template name is rejected with IllegalArgumentException.
        assertEquals("reportTemplateName cannot be null",
                assertThrows(IllegalArgumentException.class, () -> dataflows.getConnectedDataflowsByReportTemplate(null)).getMessage());
        // A subflow's name is not available as a stage name.
        assertFalse(dataflows.isStageNameAvailable(a));

        dataflows.expose(flows.getCurrentSavedId(a));
        dataflows.expose(flows.getCurrentSavedId(b));
        assertTrue(dataflows.isDataFlowExposed(a) && dataflows.isDataFlowExposed(b));
        // Unpublishing the flows connected to the stage unexposes both A and B, including the
        // indirect one, and returns an empty list here.
        assertEquals(List.of(), dataflows.unpublishConnectedDataflows(stageName));
        assertFalse(dataflows.isDataFlowExposed(a));
        assertFalse(dataflows.isDataFlowExposed(b));
    }

    @Test
    void sourceAndSinkStagesAreNamedThroughEmbeddedFlowsAndExposedSubflows() throws Exception {
        login("alice");
        // deployed registers stages with the given input ports, output ports and settings class: a
        // reader with only an output, a writer with only an input, and a transform with both.
        String reader = deployed(unique("Reader"), List.of(), List.of("out"), TestSettings.WithUrl.class.getName());
        String writer = deployed(unique("Writer"), List.of("in"), List.of(), TestSettings.class.getName());
        String transform = deployed(unique("Transform"), List.of("in"), List.of("out"), null);
        String subflow = unique("SF");
        // The subflow wraps the reader and routes its out port to the flow's output, so once it is
        // exposed it sits in the job as a stage.
        DataflowVersionDefinition readOnly = dataflow(subflow, DataflowType.Subflow, reader);
        DataflowStageDefinition read = readOnly.getStages().iterator().next();
        read.setSettings("x");
        read.getOutputPorts().add(new DataflowOutputPortDefinition("out"));
        DataflowInputPortDefinition end = new DataflowInputPortDefinition("out");
        readOnly.getOutputs().add(new DataflowOutputDefinition("Output", new SchemaDefinition(List.of()), end));
        connect(readOnly, read.getOutputPorts().get(0), end);
        dataflows.addDataflow(readOnly);
        dataflows.expose(flows.getCurrentSavedId(subflow));

        String name = unique("DF");
        DataflowVersionDefinition dataflow = dataflow(name, DataflowType.Job, reader, writer, transform, subflow);
        DataflowStageDefinition embedded = new DataflowStageDefinition("embeddedflow", "Inner");
        embedded.setChildDataflowVersionDefinition(dataflow("Inner", DataflowType.Subflow, writer));
        dataflow.getStages().add(embedded);
        dataflows.addDataflow(dataflow);

        // The transform is absent. Stages inside the exposed subflow and the embedded flow are
        // named with that flow's name as a prefix.
        assertEquals(Set.of(reader, writer, subflow + "." + reader, "Inner." + writer),
                Set.copyOf(dataflows.getSourceSinkStageNames(name, false, false)));
        // The call below runs under a custom context class loader, and with the last flag set only
        // the two reader entries remain.
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        ClassLoader own = new URLClassLoader(new URL[0], before);
        Thread.currentThread().setContextClassLoader(own);
        assertEquals(Set.of(reader, subflow + "." + reader), Set.copyOf(dataflows.getSourceSinkStageNames(name, false, true)));
        // The lookup must leave the thread's context class loader as it found it.
        assertSame(own, Thread.currentThread().getContextClassLoader());
        // Restores the original loader so later tests on this thread are unaffected.
        Thread.currentThread().setContextClassLoader(before);

        String broken = unique("DF");
        dataflows.addDataflow(dataflow(broken, DataflowType.Job, "NotDeployed"));
        // A flow using a stage that is not deployed makes the lookup fail, naming that stage.
        assertEquals("Stage NotDeployed has not been configured.",
                assertThrows(DataflowConfigurationException.class, () -> dataflows.getSourceSinkStageNames(broken, false, false)).getMessage());
    }
}
