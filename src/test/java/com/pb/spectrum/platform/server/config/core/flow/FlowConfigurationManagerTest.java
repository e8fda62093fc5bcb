/*
 * Tests how the flow manager finds the flows that depend on a stage or subflow, and how those
 * dependents lose their exposure. The helper publishedChain builds and exposes, as alice, a
 * subflow, a job that uses it and a process flow that runs the job. Tests then delete the subflow,
 * fire an unregister event for it, or expose it again, and check the dependents' state. One test
 * instead builds two jobs on one stage run by a single process flow. The security context is
 * cleared after each test.
 */
package com.pb.spectrum.platform.server.config.core.flow;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.JOB_TYPE;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.dataflow;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.deployedStage;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.passThrough;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.processFlow;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.flow.FlowDescriptor;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowActivityDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.processflow.ProcessFlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageDescriptorUnregisteredEvent;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRuntimePublisher;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class FlowConfigurationManagerTest {
    private final FlowConfigurationManager flows = ServerContext.bean("flowConfigurationManager", FlowConfigurationManager.class);
    private final DataflowConfigurationManager dataflows = ServerContext.bean("dataflowConfigurationManager", DataflowConfigurationManager.class);
    private final ProcessFlowConfigurationManager processFlows = ServerContext.bean("processFlowConfigurationManager", ProcessFlowConfigurationManager.class);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    /** An exposed subflow, an exposed job that uses it, and an exposed process flow that runs the job. */
    private String[] publishedChain() throws Exception {
        // Flows are added as alice. unique gives fresh names so each call builds a chain of its
        // own.
        login("alice");
        String subflow = unique("SF");
        String job = unique("JOB");
        String processFlow = unique("PF");
        // The subflow sits on a freshly deployed stage. Each flow is exposed by its current saved
        // id, which is read only after addDataflow has stored the flow.
        dataflows.addDataflow(dataflow(subflow, DataflowType.Subflow, deployedStage()));
        dataflows.expose(flows.getCurrentSavedId(subflow));
        dataflows.addDataflow(dataflow(job, DataflowType.Job, subflow));
        dataflows.expose(flows.getCurrentSavedId(job));
        processFlows.addDefinition(processFlow(processFlow, job));
        // The process flow's expose returns a result. Requiring success makes sure the whole chain
        // is exposed before any caller relies on it.
        assertTrue(processFlows.expose(flows.getCurrentSavedId(processFlow)).isSuccess());
        // The order is subflow, job, process flow, and the tests index the array by that order.
        return new String[] {subflow, job, processFlow};
    }

    @Test
    void deletingAnExposedSubflowUnpublishesTheFlowsThatUseIt() throws Exception {
        String[] chain = publishedChain();
        // The subflow's connected flows are the job that uses it directly and then the process
        // flow that runs the job, so the listing reaches dependents of dependents.
        assertEquals(List.of(chain[1], chain[2]), flows.listConnectedFlows(chain[0]).stream().map(FlowDescriptor::getId).toList());
        // The subflow and the job are both used by something, so both are connected. A fresh name
        // that nothing refers to is not.
        assertTrue(flows.isConnectedToFlow(chain[0]));
        assertTrue(flows.isConnectedToFlow(chain[1]));
        assertFalse(flows.isConnectedToFlow(unique("unused")));
        // getNameFromId maps the job's saved version id back to its name.
        assertEquals(chain[1], flows.getNameFromId(flows.getCurrentSavedId(chain[1])));

        // Deleting the exposed subflow unexposes the job and the process flow. Both are checked
        // only for their exposure here, not for removal.
        dataflows.deleteDataflow(chain[0]);
        assertFalse(dataflows.isDataFlowExposed(chain[1]));
        assertFalse(processFlows.isProcessFlowExposed(chain[2]));
    }

    @Test
    void aProcessFlowRunningTwoFlowsOfTheStageIsListedOnce() throws Exception {
        login("alice");
        String stage = deployedStage();
        String first = unique("JOB");
        String second = unique("JOB");
        String processFlow = unique("PF");
        dataflows.addDataflow(dataflow(first, DataflowType.Job, stage));
        dataflows.addDataflow(dataflow(second, DataflowType.Job, stage));
        // The fixture's process flow runs the first job. A second job activity is appended before
        // the definition is stored, so one process flow runs both jobs on the stage.
        ProcessFlowVersionDefinition definition = processFlow(processFlow, first);
        ProcessFlowActivityDefinition secondJob = new ProcessFlowActivityDefinition();
        secondJob.setActivityId("a3");
        secondJob.setActivityName(second);
        secondJob.setType(JOB_TYPE);
        secondJob.setLabel(second);
        definition.getActivities().add(secondJob);
        processFlows.addDefinition(definition);
        List<String> connected = flows.listConnectedFlows(stage).stream().map(FlowDescriptor::getId).toList();
        // The first two entries are compared as a set because this test does not fix the order of
        // the two jobs. The rest must be the process flow exactly once, not once per job.
        assertEquals(Set.of(first, second), Set.copyOf(connected.subList(0, 2)));
        assertEquals(List.of(processFlow), connected.subList(2, connected.size()));
    }

    @Test
    void aStageUnregisteredWithoutDeletionLeavesItsFlowsPublished() throws Exception {
        String[] chain = publishedChain();
        ProductEventRuntimePublisher events = ServerContext.bean("eventDispatcher", ProductEventRuntimePublisher.class);
        // Unregistering with false as the flag leaves the dependent flows exposed, as the next two
        // checks show.
        events.fireEvent(new StageDescriptorUnregisteredEvent(ServerContext.bean("stageConfigurationManager", StageConfigurationManager.class).getStage(chain[0]), false));
        assertTrue(dataflows.isDataFlowExposed(chain[1]));
        assertTrue(processFlows.isProcessFlowExposed(chain[2]));
        // An explicit unpublishConnectedFlows with false returns an empty list, yet it still
        // unexposes both the job and the process flow.
        assertEquals(List.of(), flows.unpublishConnectedFlows(chain[0], false));
        assertFalse(dataflows.isDataFlowExposed(chain[1]));
        assertFalse(processFlows.isProcessFlowExposed(chain[2]));
    }

    @Test
    void exposingASubflowAgainUpdatesTheExposedServicesThatUseIt() throws Exception {
        login("alice");
        String subflow = unique("SF");
        String service = unique("SVC");
        dataflows.addDataflow(dataflow(subflow, DataflowType.Subflow, deployedStage()));
        dataflows.expose(flows.getCurrentSavedId(subflow));
        // The service uses the exposed subflow and is wrapped by the passThrough fixture before it
        // is added and exposed.
        dataflows.addDataflow(passThrough(dataflow(service, DataflowType.Service, subflow)));
        dataflows.expose(flows.getCurrentSavedId(service));

        // Exposing the subflow a second time makes the service runtime publisher record the
        // dependent exposed service as updated.
        dataflows.expose(flows.getCurrentSavedId(subflow));
        assertTrue(ServerContext.bean("serviceRuntimePublisher", ServiceRuntimePublisher.class).getUpdatedServices().contains(service));
    }
}
