package com.pb.spectrum.platform.server.config.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowChannelDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowOutputPortDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.FieldDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.SchemaDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterface;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityLocationMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ConcreteActivityLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowTransitionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/** Users, names, dataflows, stages and archives the tests build. */
public final class FlowFixtures {
    private FlowFixtures() {
    }

    /** Logs the user in with the privileged role, so the ACL grants every permission. */
    public static void login(String user) {
        // With the admin role, the ACL grants every permission.
        loginWith(user, "admin");
    }

    /** Logs the user in with the given roles. */
    public static void loginWith(String user, String... roles) {
        // The credentials are null; only the user name and roles matter to the tests.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, AuthorityUtils.createAuthorityList(roles)));
    }

    public static String unique(String prefix) {
        // e.g. Stage-<uuid>, so names never clash between tests or runs.
        return prefix + "-" + UUID.randomUUID();
    }

    /** Waits up to 5 seconds, polling every 50 ms, for the condition, and asserts it. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The condition is checked once more after the loop, so one met during the last sleep
        // still passes. The worst case is about 5050 ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** Writes a zip file of the given entries (name, content, name, content, ...); returns the file. */
    public static Path zip(Path file, String... namesAndContents) throws IOException {
        // The zip stream closes before the file stream, so the zip is finished before the file is
        // closed.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments come in pairs, so an odd count fails on the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A dataflow whose stages are of the given stage types, each labelled with its stage type. */
    public static DataflowVersionDefinition dataflow(String name, DataflowType type, String... stageNames) {
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition(name, type);
        for (String stageName : stageNames) {
            // Each stage's label equals its stage type.
            dataflow.getStages().add(new DataflowStageDefinition(stageName, stageName));
        }
        return dataflow;
    }

    /** Deploys a stage of that name without ports, unless one is deployed; returns the name. */
    public static String deployed(String name, String settingsClass) {
        return deployed(name, List.of(), List.of(), settingsClass);
    }

    /** Deploys a stage of that name with those input and output ports, unless one is deployed; returns the name. */
    public static String deployed(String name, List<String> inputs, List<String> outputs, String settingsClass) {
        StageConfigurationManager stages = ServerContext.bean("stageConfigurationManager", StageConfigurationManager.class);
        // An existing stage is kept as it is, with its own ports and settings.
        if (stages.getStage(name) == null) {
            stages.registerStage(stage(name, inputs, outputs, settingsClass), false);
        }
        return name;
    }

    /** A newly deployed stage without ports or settings: a flow of such stages passes validation. */
    public static String deployedStage() {
        // The settings class is null.
        return deployed(unique("Stage"), null);
    }

    /** Gives the flow one input and one output joined by a channel, as a service must have. */
    public static DataflowVersionDefinition passThrough(DataflowVersionDefinition dataflow) {
        return withInterface(dataflow, List.of(), List.of());
    }

    /** Gives the flow an input In and an output Out with those fields, joined by a channel. */
    public static DataflowVersionDefinition withInterface(DataflowVersionDefinition dataflow, List<FieldDefinition> in, List<FieldDefinition> out) {
        // The flow input In feeds an output port named "in", and the output Out is fed by an input
        // port named "out".
        DataflowOutputPortDefinition from = new DataflowOutputPortDefinition("in");
        DataflowInputPortDefinition to = new DataflowInputPortDefinition("out");
        connect(dataflow, from, to);
        dataflow.getInputs().add(new DataflowInputDefinition("In", new SchemaDefinition(in), from));
        dataflow.getOutputs().add(new DataflowOutputDefinition("Out", new SchemaDefinition(out), to));
        return dataflow;
    }

    /** Joins the two ports by a new channel of the flow. */
    public static void connect(DataflowVersionDefinition dataflow, DataflowOutputPortDefinition from, DataflowInputPortDefinition to) {
        DataflowChannelDefinition channel = new DataflowChannelDefinition();
        // Both ports hold the same channel object, which is what joins them.
        from.setChannel(channel);
        to.setChannel(channel);
        dataflow.getChannels().add(channel);
    }

    /**
     * A process flow that runs the job (an activity with the input "Read from File", not yet
     * connected) and then succeeds; registers both activities with the process-flow manager.
     */
    public static ProcessFlowVersionDefinition processFlow(String name, String job) throws Exception {
        ProcessFlowConfigurationManager manager = ServerContext.bean("processFlowConfigurationManager", ProcessFlowConfigurationManager.class);
        // The job's input location name must equal the name given to the activity's input below.
        manager.register(new ActivityMetadata(job, JOB_TYPE, "version-of-" + job,
                new ActivityInterface(false, false, List.of(new ActivityLocationMetadata("Read from File")), List.of())), false);
        manager.register(new ActivityMetadata("success", "success", null, new ActivityInterface(false, false, List.of(), List.of())), false);
        ProcessFlowVersionDefinition flow = new ProcessFlowVersionDefinition();
        flow.setName(name);
        ProcessFlowActivityDefinition jobActivity = activity("a1", job, JOB_TYPE);
        ConcreteActivityLocation input = new ConcreteActivityLocation();
        input.setLocationId("l1");
        // Must match the "Read from File" location registered for the job above.
        input.setName("Read from File");
        jobActivity.setInputs(new ActivityInterfaceLocation[] {input});
        ProcessFlowActivityDefinition success = activity("a2", "success", "success");
        ProcessFlowTransitionDefinition transition = new ProcessFlowTransitionDefinition();
        transition.setLabel("t1");
        transition.setFromActivity(jobActivity);
        transition.setToActivity(success);
        // Copied into ArrayLists because List.of lists cannot be changed by callers.
        flow.setActivities(new java.util.ArrayList<>(List.of(jobActivity, success)));
        flow.setTransitions(new java.util.ArrayList<>(List.of(transition)));
        return flow;
    }

    public static final String JOB_TYPE = "com.g1.dcg.server.processflow.activities.job.JobActivity";

    private static ProcessFlowActivityDefinition activity(String id, String name, String type) {
        ProcessFlowActivityDefinition activity = new ProcessFlowActivityDefinition();
        activity.setActivityId(id);
        activity.setActivityName(name);
        activity.setType(type);
        // Each activity's label equals its name.
        activity.setLabel(name);
        return activity;
    }

    /** A deployed stage with the given ports (names in; names out). */
    public static StageMetadata stage(String name, List<String> inputs, List<String> outputs, String settingsClass) {
        StageMetadata stage = new StageMetadata();
        stage.setName(name);
        stage.setSettingsClassname(settingsClass);
        // inputs and outputs must be non-null. deployed(name, settingsClass) passes empty lists.
        stage.setStageInterface(new StageInterface(inputs.stream().map(p -> new Port(p, false)).toList(),
                outputs.stream().map(p -> new Port(p, false)).toList()));
        return stage;
    }
}
