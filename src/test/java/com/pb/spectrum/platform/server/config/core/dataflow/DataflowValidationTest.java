/*
 * Checks dataflow validation through the server's dataflow configuration manager by building flow
 * definitions in memory and comparing the exact, ordered error messages it returns. Most tests
 * start from flow(), a reader-to-writer flow that validates cleanly, then break one aspect, so
 * each expected message can be traced to one change: labels, ports, channels, column mappings,
 * reports, tablespaces, stage settings, nested flows, service publishing or field types. The
 * reader and writer stage types are deployed once in static fields and shared by every test. Tests
 * that save flows, expose them, register stages or add templates log in first, and logOut clears
 * the security context after each test.
 */
package com.pb.spectrum.platform.server.config.core.dataflow;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.connect;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.dataflow;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.deployed;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.passThrough;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.stage;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.withInterface;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.api.transformer.FieldTransformerDefinition;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.SOAPServiceExposure;
import com.pb.spectrum.platform.server.common.reporting.ReportTemplateDefinition;
import com.pb.spectrum.platform.server.common.reporting.ReportType;
import com.pb.spectrum.platform.server.common.validation.ValidationException;
import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ColumnMappingFieldTransformerDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.ConcreteFieldTypeDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowReportInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.flow.FlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.report.ReportConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.TestSettings;
import com.pb.spectrum.platform.server.runtime.api.dataflow.DataflowRuntimeProvider;
import com.pb.spectrum.platform.server.runtime.api.dataflow.inspection.DataflowInspection;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class DataflowValidationTest {
    /**
     * Instance fields, so the beans are looked up from ServerContext each time JUnit creates a
     * test instance.
     */
    private final DataflowConfigurationManager dataflows = ServerContext.bean("dataflowConfigurationManager", DataflowConfigurationManager.class);
    private final StageConfigurationManager stages = ServerContext.bean("stageConfigurationManager", StageConfigurationManager.class);
    /**
     * Stage type with no input ports and one output port named out; stageOf calls must use exactly
     * these port names or the port-match rule reports them.
     */
    private static final String reader = deployed(unique("Reader"), List.of(), List.of("out"), null);
    /**
     * Stage type with one input port named in and no output ports, the sink for every flow built
     * by flow().
     */
    private static final String writer = deployed(unique("Writer"), List.of("in"), List.of(), null);

    @AfterEach
    void logOut() {
        // Clears the security context after each test, because some tests run without logging in
        // and must not inherit an earlier login.
        SecurityContextHolder.clearContext();
    }

    /** A flow that passes: a reader stage labelled Read feeding a writer stage labelled Write. */
    private DataflowVersionDefinition flow(String name, DataflowType type) {
        // The caller chooses the flow type, so the same valid body can be checked as a Job,
        // Subflow or Service.
        DataflowVersionDefinition flow = dataflow(name, type);
        DataflowStageDefinition read = stageOf(flow, reader, "Read", List.of(), List.of("out"));
        DataflowStageDefinition write = stageOf(flow, writer, "Write", List.of("in"), List.of());
        // The single channel from Read's out to Write's in; later tests detach its ends or add
        // transformers to it to produce specific errors.
        connect(flow, read.getOutputPorts().get(0), write.getInputPorts().get(0));
        return flow;
    }

    /** Adds a stage of that stage type and label, with ports of those names, to the flow. */
    private static DataflowStageDefinition stageOf(DataflowVersionDefinition flow, String stageName, String label, List<String> in, List<String> out) {
        // stageName is the deployed stage type that ports are checked against, while label is the
        // per-flow name that most messages quote.
        DataflowStageDefinition stage = new DataflowStageDefinition(stageName, label);
        // Ports are added in list order, which is why callers reach them by index, with index 0
        // for the first named port.
        in.forEach(p -> stage.getInputPorts().add(new DataflowInputPortDefinition(p)));
        out.forEach(p -> stage.getOutputPorts().add(new DataflowOutputPortDefinition(p)));
        flow.getStages().add(stage);
        return stage;
    }

    /**
     * Picks the first stage whose label equals the given one; orElseThrow fails the test if no
     * stage has that label.
     */
    private static DataflowStageDefinition stageLabelled(DataflowVersionDefinition flow, String label) {
        return flow.getStages().stream().filter(s -> s.getLabel().equals(label)).findFirst().orElseThrow();
    }

    /**
     * Returns only the message strings; tests that also check message keys call validateDataflow
     * directly.
     */
    private List<String> errors(DataflowVersionDefinition flow) {
        return dataflows.validateDataflow(flow).getErrors();
    }

    @Test
    void flowsAreValidatedByDefinitionAndByName() throws Exception {
        login("alice");
        String name = unique("DF");
        DataflowVersionDefinition flow = flow(name, DataflowType.Job);
        // The same definition is validated before saving and, under its name, after saving, and
        // both results are successful.
        assertTrue(dataflows.validateDataflow(flow).isSuccess());
        dataflows.addDataflow(flow);
        assertTrue(dataflows.validateDataflow(name).isSuccess());

        String unknown = unique("nope");
        // An unknown name comes back as one error message in the results rather than as an
        // exception.
        assertEquals(List.of("Dataflow " + unknown + " does not exist"), dataflows.validateDataflow(unknown).getErrors());
    }

    @Test
    void aFlowThatFailsValidationIsNotExposedAndAValidOneIs() throws Exception {
        login("alice");
        FlowConfigurationManager flows = ServerContext.bean("flowConfigurationManager", FlowConfigurationManager.class);
        String empty = unique("SF");
        // A Subflow with no stages can still be saved; the problem only shows up when exposing it.
        dataflows.addDataflow(dataflow(empty, DataflowType.Subflow));
        // expose returns its validation results instead of throwing, so the test reads the single
        // "No stages have been added" error from them.
        ValidationResults results = dataflows.expose(flows.getCurrentSavedId(empty));
        assertEquals(List.of("No stages have been added"), results.getErrors());
        assertFalse(dataflows.isDataFlowExposed(empty));
        // A successfully exposed subflow can be used as a stage type, as the service test below
        // does, so a refused exposure must leave it unexposed and with no stage under its name.
        assertNull(stages.getStage(empty));

        String valid = unique("SF");
        dataflows.addDataflow(flow(valid, DataflowType.Subflow));
        assertTrue(dataflows.expose(flows.getCurrentSavedId(valid)).isSuccess());
        assertTrue(dataflows.isDataFlowExposed(valid));
    }

    @Test
    void onlyAValidFlowReachesTheRuntimesInspection() throws Exception {
        // Live list of inspections recorded by the runtime provider; the test takes its last
        // entry, so it relies on each inspection being appended.
        List<DataflowInspection> inspections = ServerContext.bean("dataflowRuntimeProvider", DataflowRuntimeProvider.class).getInspections();
        DataflowVersionDefinition flow = flow(unique("DF"), DataflowType.Job);
        // The third argument is true here, and the recorded inspection reports client-file support
        // as true.
        assertEquals("json", dataflows.inspectDataflow(flow, List.of(), true).getFormat());
        DataflowInspection inspection = inspections.get(inspections.size() - 1);
        // assertSame shows the inspection holds the very definition object that was passed in.
        assertSame(flow, inspection.getDataflow());
        assertTrue(inspection.isClientFileSupported());

        // The size is recorded before the failing call so the test can show that an invalid flow
        // adds no inspection.
        int before = inspections.size();
        ValidationException invalid = assertThrows(ValidationException.class,
                () -> dataflows.inspectDataflow(dataflow(unique("DF"), DataflowType.Job), List.of(), false));
        assertEquals(List.of("No stages have been added"), invalid.getResults().getErrors());
        assertEquals(before, inspections.size());
    }

    @Test
    void emptyFlowsJobsWithAnInterfaceAndRepeatedOrBlankLabelsAreRefused() {
        ValidationResults empty = dataflows.validateDataflow(dataflow(unique("DF"), DataflowType.Subflow));
        // Besides the message text, the first error carries a message key that the test pins down.
        assertEquals("pb.validations.flowdesignervalidations.dataflow.nostagesrule.noStages", empty.getValidationErrors().get(0).getKey());
        // passThrough gives the Job flow-level inputs and outputs, and each kind is refused
        // separately: first the inputs, then the outputs.
        assertEquals(List.of("A job is not allowed to have DataflowInputs", "A job is not allowed to have DataflowOutputs"),
                errors(passThrough(flow(unique("JOB"), DataflowType.Job))));

        DataflowVersionDefinition labels = dataflow(unique("DF"), DataflowType.Job);
        // Both stages are labelled Same; a single message is expected for the repeated label, not
        // one for each stage.
        connect(labels, stageOf(labels, reader, "Same", List.of(), List.of("out")).getOutputPorts().get(0),
                stageOf(labels, writer, "Same", List.of("in"), List.of()).getInputPorts().get(0));
        assertEquals(List.of("Labels must be unique.  One or more items has the label Same"), errors(labels));
        DataflowVersionDefinition blank = dataflow(unique("DF"), DataflowType.Job);
        // A label made of one space counts as blank.
        connect(blank, stageOf(blank, reader, "Read", List.of(), List.of("out")).getOutputPorts().get(0),
                stageOf(blank, writer, " ", List.of("in"), List.of()).getInputPorts().get(0));
        // The blank-label message ends with the stage type name, here writer, because the stage
        // has no usable label.
        assertEquals(List.of("Stage label cannot be blank " + writer), errors(blank));
    }

    @Test
    void unconnectedPortsChannelsAndFlowInterfacesAreReported() {
        DataflowVersionDefinition loose = flow(unique("DF"), DataflowType.Subflow);
        // Clearing the channel on both ports leaves the channel from flow() attached at neither
        // end, which gives three messages: output port, input port, then the channel itself.
        stageLabelled(loose, "Read").getOutputPorts().get(0).setChannel(null);
        stageLabelled(loose, "Write").getInputPorts().get(0).setChannel(null);
        assertEquals(List.of("Output Port (out) on stage (Read) is unconnected", "Input Port (in) on stage (Write) is unconnected",
                "Dataflow has one unconnected channel.  All channels must be connected at both ends."), errors(loose));

        DataflowVersionDefinition halfway = flow(unique("DF"), DataflowType.Subflow);
        // Only Write's end is cleared, so the channel still has its Read side and is reported as
        // single-sided, not unconnected.
        stageLabelled(halfway, "Write").getInputPorts().get(0).setChannel(null);
        // Flow-level input and output are added without any connect call, so each is reported as
        // unconnected after the port and channel messages.
        halfway.getInputs().add(new DataflowInputDefinition("In", new SchemaDefinition(List.of()), new DataflowOutputPortDefinition("in")));
        halfway.getOutputs().add(new DataflowOutputDefinition("Out", new SchemaDefinition(List.of()), new DataflowInputPortDefinition("out")));
        assertEquals(List.of("Input Port (in) on stage (Write) is unconnected",
                "Dataflow has one single-sided channel.  All channels must be connected at both ends.",
                "Dataflow Input (In) is unconnected", "Dataflow Output (Out) is unconnected"), errors(halfway));
    }

    @Test
    void stagePortsMustMatchTheStagesInterface() {
        DataflowVersionDefinition extra = flow(unique("DF"), DataflowType.Job);
        DataflowStageDefinition write = stageLabelled(extra, "Write");
        // The writer type declares one input, so a second input port named more gives a count
        // mismatch of 2 defined against 1 declared.
        write.getInputPorts().add(new DataflowInputPortDefinition("more"));
        // Read's only output is passed to connect a second time, here to the extra port, and the
        // expected single-sided channel message appears alongside the port-count error.
        connect(extra, stageLabelled(extra, "Read").getOutputPorts().get(0), write.getInputPorts().get(1));
        ValidationResults results = dataflows.validateDataflow(extra);
        assertEquals(List.of("[Write] Number of input ports not correct.  Definition has 2 ports defined, but stage has 1 ports",
                "Dataflow has one single-sided channel.  All channels must be connected at both ends."), results.getErrors());
        // The port-count error is first in the list, so its key is the one checked.
        assertEquals("pb.validations.flowdesignervalidations.dataflow.portmatchrule.stageInputPortsIncorrect",
                results.getValidationErrors().get(0).getKey());

        DataflowVersionDefinition renamed = dataflow(unique("DF"), DataflowType.Job);
        // Ports renamed to output and input: the reader gets two messages, a missing required out
        // and a name mismatch, while the writer gets only the name mismatch.
        connect(renamed, stageOf(renamed, reader, "Read", List.of(), List.of("output")).getOutputPorts().get(0),
                stageOf(renamed, writer, "Write", List.of("input"), List.of()).getInputPorts().get(0));
        assertEquals(List.of("[Read] Required output port [out] is not defined.",
                "[Read] Output port name [output] does not match stage port name [out].",
                "[Write] Input port name [input] does not match stage port name [in]."), errors(renamed));
    }

    @Test
    void columnMappingsMayNotRepeatOrLeaveOutANameOnEitherSide() {
        DataflowVersionDefinition flow = flow(unique("DF"), DataflowType.Job);
        DataflowChannelDefinition channel = flow.getChannels().iterator().next();
        // A transformer of another kind with a null definition adds no error, so only the column
        // mapping below is checked.
        channel.getFieldTransformers().add(new FieldTransformerDefinition("sort", null));
        // Trace: a→b and a→c repeat original a; null→b has a null original and repeats new name b;
        // d→null has a null new name. The expected order lists both original-name errors before
        // both new-name errors.
        channel.getFieldTransformers().add(new ColumnMappingFieldTransformerDefinition(List.of(
                new ColumnMappingDefinition("a", "b"), new ColumnMappingDefinition("a", "c"), new ColumnMappingDefinition(null, "b"),
                new ColumnMappingDefinition("d", null))));
        assertEquals(List.of("Duplicate original name in column mapping: a", "Original name in column mapping cannot be null",
                "Duplicate new name in column mapping: b", "New name in column mapping cannot be null"), errors(flow));
    }

    /**
     * Registers a template under a unique name whose body is a minimal jasperReport element, with
     * a queryString only when query is true; that query is what the embedded-query check looks
     * for.
     */
    private String template(ReportType type, boolean query) throws Exception {
        String name = unique("Template");
        ServerContext.bean("reportConfigurationManager", ReportConfigurationManager.class).addReportTemplate(new ReportTemplateDefinition(name,
                ("<jasperReport>" + (query ? "<queryString>select 1</queryString>" : "") + "</jasperReport>").getBytes(StandardCharsets.UTF_8), type));
        return name;
    }

    /**
     * Adds a report with that label and template name to the flow and returns it so the caller can
     * add inputs or settings.
     */
    private static DataflowReportDefinition report(DataflowVersionDefinition flow, String label, String template) {
        DataflowReportDefinition report = new DataflowReportDefinition(label, template);
        flow.getReports().add(report);
        return report;
    }

    @Test
    void reportsNeedAKnownTemplateAndEitherConnectedInputsOrTheTemplatesQueryOnANamedConnection() throws Exception {
        login("alice");
        DataflowVersionDefinition flow = flow(unique("DF"), DataflowType.Job);
        String imported = template(ReportType.Imported, false);
        String withQuery = template(ReportType.Imported, true);
        // Reports in order: NoTemplate has a null template; Unknown names one that was never
        // added; NoInputs has none; Unfed has an input without a stage; Fed has an input on Write
        // and adds no error.
        report(flow, "NoTemplate", null);
        report(flow, "Unknown", "nope");
        report(flow, "NoInputs", imported);
        report(flow, "Unfed", imported).getReportInputs().add(new DataflowReportInputDefinition("in", null));
        report(flow, "Fed", imported).getReportInputs().add(new DataflowReportInputDefinition("in", stageLabelled(flow, "Write")));
        // NoConnection uses the embedded query of a template that has one but sets no connection
        // name, so only the null-connection error is expected.
        report(flow, "NoConnection", withQuery).setUseEmbeddedQuery(true);
        // NoQuery has a connection name but its template has no queryString, so the embedded-query
        // error is expected.
        DataflowReportDefinition noQuery = report(flow, "NoQuery", imported);
        noQuery.setUseEmbeddedQuery(true);
        noQuery.setDataSourceConnectionName(unique("db"));
        // The unknown-template message is expected twice, once among the per-report errors and
        // again at the end of the list.
        assertEquals(List.of("Report template name cannot be null", "Unable to find report template: nope",
                "No report inputs provided. There should be at least one input.",
                "Report input [in] is not connected to a stage for configuration. This needs to be connected when an embedded query is not used.",
                "Data source connection name cannot be null.",
                "Report is configured to use embedded query, but there is not one in the report template.",
                "Unable to find report template: nope"), errors(flow));
    }

    @Test
    void tablespacesNeedOneWritingStageAndAReportAndReportableStagesAConnection() throws Exception {
        login("alice");
        DataflowVersionDefinition flow = flow(unique("DF"), DataflowType.Subflow);
        String deployedTemplate = template(ReportType.Deployed, false);
        // Unselected has a deployed template but neither a tablespace nor inputs, giving the
        // no-stage(s)-selected error.
        report(flow, "Unselected", deployedTemplate);
        // Orphan uses tablespace t1, which no stage writes to.
        report(flow, "Orphan", deployedTemplate).setTablespaceId("t1");
        // Read writes to " t2 " with surrounding spaces, a tablespace no report uses, so Read is
        // reported as writing to a tablespace connected to no reports.
        stageLabelled(flow, "Read").setTablespaceId(" t2 ");
        // Write and Count below both use t3, giving the multiple-stages error; Write is also
        // reported because no report uses t3.
        stageLabelled(flow, "Write").setTablespaceId("t3");
        StageMetadata reportable = stage(unique("Reportable"), List.of("in"), List.of("out"), null);
        // The stage type is marked reportable before being registered, so stages of this type must
        // feed another stage or a report.
        reportable.setReportable(true);
        stages.registerStage(reportable, false);
        DataflowStageDefinition counted = stageOf(flow, reportable.getName(), "Count", List.of("in"), List.of("out"));
        counted.setTablespaceId("t3");
        // Reported is referenced by the Summary report's input, so unlike Count it gets no
        // reportable-stage error.
        DataflowStageDefinition reported = stageOf(flow, reportable.getName(), "Reported", List.of("in"), List.of("out"));
        // Summary has a null template name, which gives the first error in the expected list even
        // though this report was added last.
        report(flow, "Summary", null).getReportInputs().add(new DataflowReportInputDefinition("in", reported));
        DataflowOutputPortDefinition source = new DataflowOutputPortDefinition("in");
        // Count and Reported take their inputs from two separate flow inputs, In and In2, so
        // neither input port is reported as unconnected.
        flow.getInputs().add(new DataflowInputDefinition("In", new SchemaDefinition(List.of()), source));
        connect(flow, source, counted.getInputPorts().get(0));
        DataflowOutputPortDefinition second = new DataflowOutputPortDefinition("in2");
        flow.getInputs().add(new DataflowInputDefinition("In2", new SchemaDefinition(List.of()), second));
        connect(flow, second, reported.getInputPorts().get(0));
        assertEquals(List.of("Report template name cannot be null", "Report Unselected has no stage(s) selected.",
                "Report [Orphan] has no stages writing to it.", "Stage [Read] is writing to tablespace connected to no reports",
                "Multiple stages writing to the same tablespace", "Stage [Write] is writing to tablespace connected to no reports",
                "Reportable stage [Count] should have a connection to another stage and/or a report."), errors(flow));
    }

    @Test
    void anUnknownStageStopsValidationAfterItsOwnErrorsAndStageSettingsAreChecked() {
        DataflowVersionDefinition ghost = flow(unique("DF"), DataflowType.Job);
        String missing = unique("NotDeployed");
        // A second stage labelled Read with a type that was never deployed; only its two messages
        // come back and the repeated label is not reported.
        stageOf(ghost, missing, "Read", List.of(), List.of("out"));
        assertEquals(List.of("Stage " + missing + " is not deployed", "Unable to find stage: Read"), errors(ghost));

        // Stage type whose settings are checked by TestSettings; the expected results are: "bad"
        // gives "bad value", no settings gives the not-configured error, and "good" gives nothing.
        String configured = deployed(unique("Configured"), TestSettings.class.getName());
        DataflowVersionDefinition settings = flow(unique("DF"), DataflowType.Job);
        stageOf(settings, configured, "Bad", List.of(), List.of()).setSettings("bad");
        stageOf(settings, configured, "Unset", List.of(), List.of());
        stageOf(settings, configured, "Good", List.of(), List.of()).setSettings("good");
        assertEquals(List.of("bad value", "Stage Unset has not been configured."), errors(settings));
    }

    @Test
    void nestedFlowsAreValidatedThroughTheirStageAndACollectorMayNotStartAnIteratedFlow() {
        // These stage types are deployed under fixed names rather than unique ones, and the test
        // relies on those exact names for the nested-flow and collector checks.
        deployed("embeddedflow", null);
        deployed("nesteddataflowiterator", null);
        deployed("collector", List.of("in"), List.of("out"), null);
        DataflowVersionDefinition iterated = dataflow("Iterated", DataflowType.Subflow);
        DataflowStageDefinition combine = stageOf(iterated, "collector", "Combine", List.of("in"), List.of("out"));
        DataflowOutputPortDefinition in = new DataflowOutputPortDefinition("in");
        DataflowInputPortDefinition out = new DataflowInputPortDefinition("out");
        iterated.getInputs().add(new DataflowInputDefinition("In", new SchemaDefinition(List.of()), in));
        iterated.getOutputs().add(new DataflowOutputDefinition("Out", new SchemaDefinition(List.of()), out));
        connect(iterated, in, combine.getInputPorts().get(0));
        connect(iterated, combine.getOutputPorts().get(0), out);
        // On its own the iterated subflow, with its collector first, is valid; the error only
        // arises once it runs under the iterator stage.
        assertTrue(dataflows.validateDataflow(iterated).isSuccess());

        DataflowVersionDefinition flow = dataflow(unique("DF"), DataflowType.Job);
        DataflowStageDefinition read = stageOf(flow, reader, "Read", List.of(), List.of("out"));
        // The iterator's ports In and Out match the names of the child flow's input and output.
        DataflowStageDefinition iterate = stageOf(flow, "nesteddataflowiterator", "Iterate", List.of("In"), List.of("Out"));
        iterate.setChildDataflowVersionDefinition(iterated);
        DataflowStageDefinition write = stageOf(flow, writer, "Write", List.of("in"), List.of());
        connect(flow, read.getOutputPorts().get(0), iterate.getInputPorts().get(0));
        connect(flow, iterate.getOutputPorts().get(0), write.getInputPorts().get(0));
        // An embedded stage whose child flow is empty; the child's "No stages have been added"
        // error is reported for the parent flow.
        stageOf(flow, "embeddedflow", "Empty", List.of(), List.of()).setChildDataflowVersionDefinition(dataflow("Empty", DataflowType.Subflow));
        assertEquals(List.of("Stream Combiner cannot be the first stage in an iterated embedded flow.", "No stages have been added"), errors(flow));
    }

    @Test
    void aServiceNeedsOneInputAndOutputNoReservedFieldNoDistributedStageAndItsExposuresChecks() throws Exception {
        login("alice");
        // The plain reader-to-writer flow has no flow-level input or output, which a Service
        // requires, one of each.
        assertEquals(List.of("Dataflow has no input. If published as a Service it must have one input.",
                "Dataflow has no output. If published as a Service it must have one output."), errors(flow(unique("SVC"), DataflowType.Service)));

        String used = unique("SF");
        DataflowVersionDefinition subflow = flow(used, DataflowType.Subflow);
        // The subflow is saved with a distributed Write stage and exposed so the service below can
        // use it as a stage type.
        stageLabelled(subflow, "Write").setDistributed(true);
        dataflows.addDataflow(subflow);
        dataflows.expose(ServerContext.bean("flowConfigurationManager", FlowConfigurationManager.class).getCurrentSavedId(used));
        deployed("embeddedflow", null);
        DataflowVersionDefinition inner = flow("Inner", DataflowType.Subflow);
        // The embedded child flow gets its own distributed stage, also labelled Read.
        stageLabelled(inner, "Read").setDistributed(true);

        DataflowVersionDefinition service = flow(unique("SVC"), DataflowType.Service);
        stageLabelled(service, "Read").setDistributed(true);
        // Expected distributed-stage messages, in order: the service's own Read, Write inside the
        // exposed subflow, then Read inside the embedded child. So the check reaches into both
        // kinds of nested flow.
        stageOf(service, used, "Used", List.of(), List.of());
        stageOf(service, "embeddedflow", "Inner", List.of(), List.of()).setChildDataflowVersionDefinition(inner);
        // user_fields is the field name the service rule refuses in an input; with this interface
        // in place, the no-input and no-output errors from the first assertion are absent.
        withInterface(service, List.of(new FieldDefinition("user_fields", new ConcreteFieldTypeDefinition("string"))), List.of());
        Port soapIn = new Port("In", false);
        soapIn.setSchema(new Schema("in", List.of(new Field("user_fields"))));
        Port soapOut = new Port("Out", false);
        soapOut.setSchema(new Schema("out", List.of(new Field("Result"))));
        service.setStageInterface(new StageInterface(List.of(soapIn), List.of(soapOut)));
        // Adding a SOAP exposure repeats the reserved-field check against the stage interface's In
        // port, giving the last, SOAP-prefixed message.
        service.getServiceExposures().add(new SOAPServiceExposure());
        ValidationResults results = dataflows.validateDataflow(service);
        assertEquals(List.of("Invalid use of reserved field name in input port In: user_fields",
                "Dataflow or embedded dataflow has distributed stage with name Read. Distributed stage not allowed if published as a Service.",
                "Dataflow or embedded dataflow has distributed stage with name Write. Distributed stage not allowed if published as a Service.",
                "Dataflow or embedded dataflow has distributed stage with name Read. Distributed stage not allowed if published as a Service.",
                "SOAP: Invalid use of reserved field name in input port In: user_fields"), results.getErrors());
        // The reserved-field error is first in the list, so its key is the one checked.
        assertEquals("pb.validations.flowdesignervalidations.dataflow.servicepublishrule.invalidFieldName",
                results.getValidationErrors().get(0).getKey());
    }

    @Test
    void fieldsNeedARegisteredTypeAndConvertersAKnownConversion() {
        DataflowVersionDefinition flow = flow(unique("DF"), DataflowType.Subflow);
        // Name and Total use known types and add no errors; Count's unknown type and Untyped's
        // null type each add one error.
        withInterface(flow, List.of(new FieldDefinition("Name", new ConcreteFieldTypeDefinition("string")),
                new FieldDefinition("Count", new ConcreteFieldTypeDefinition("nosuchtype")), new FieldDefinition("Untyped", null)),
                List.of(new FieldDefinition("Total", new ConcreteFieldTypeDefinition("integer"))));
        List<FieldTransformerDefinition> transformers = flow.getChannels().iterator().next().getFieldTransformers();
        // Converter configs are JSON strings: string to integer is accepted, boolean to integer
        // has no converter, nosuchtype is not a known type, and "not json" cannot be parsed.
        List.of("{\"fromType\":\"string\",\"toType\":\"integer\"}", "{\"fromType\":\"boolean\",\"toType\":\"integer\"}",
                "{\"fromType\":\"nosuchtype\",\"toType\":\"string\"}", "not json").forEach(t -> transformers.add(new FieldTransformerDefinition("converter", t)));
        List<String> errors = errors(flow);
        assertEquals(List.of("Field Count declared in input has an unknown type: nosuchtype",
                "Field Untyped has a null field type in input. Field type cannot be null.",
                "Unable to find converter to convert from type [boolean] to [integer]",
                "Unable to find type definition for type name: nosuchtype"), errors.subList(0, 4));
        // Five errors are expected in all; the supplier prints the full list if the count or the
        // prefix check fails.
        assertEquals(5, errors.size(), errors::toString);
        // Only the start of the parse error is compared, so the rest of the parser's message text
        // is not pinned down.
        assertTrue(errors.get(4).startsWith("Unrecognized token 'not'"), errors::toString);
    }
}
