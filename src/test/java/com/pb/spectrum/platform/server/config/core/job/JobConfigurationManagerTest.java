/*
 * Tests the job manager's limits, which jobs it lists as exposed and which stream locations it
 * reports, and the job cleanup run when a cluster node leaves. Flow tests log in as alice and
 * clear the security context afterwards. The stream test builds a job with an embedded subflow
 * whose stage settings hold file locations, and checks the locations reported for it.
 */
package com.pb.spectrum.platform.server.config.core.job;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.dataflow;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.deployed;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.deployedStage;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.passThrough;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.common.NodeType;
import com.pb.spectrum.platform.server.common.api.cluster.ClusterNode;
import com.pb.spectrum.platform.server.common.cluster.ClusterNodeListener;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowStageDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.flow.FlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.job.impl.InvalidMaximumMalformedRecordsException;
import com.pb.spectrum.platform.server.config.core.job.impl.JobConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.stage.TestSettings;
import com.pb.spectrum.platform.server.runtime.api.job.StageStreamLocation;
import com.pb.spectrum.platform.server.transaction.api.job.JobTransactionProvider;

import java.lang.management.ManagementFactory;
import java.util.List;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class JobConfigurationManagerTest {
    private final JobConfigurationManagerImpl jobs = ServerContext.bean("jobConfigurationManager", JobConfigurationManagerImpl.class);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void theMalformedRecordLimitIsMinusOneOrMoreAndThePreviewLimitIsOnJmx() throws Exception {
        // The current limit is saved and put back in the finally block so other tests see it
        // unchanged.
        long before = jobs.getMaximumMalformedRecords();
        try {
            // -1 is accepted and -2 is refused with a message naming the value. After the refusal
            // the limit is still -1, so the lowest value allowed is -1.
            jobs.setMaximumMalformedRecords(-1);
            assertEquals(-1, jobs.getMaximumMalformedRecords());
            assertEquals("Invalid maximum malformed records value: -2",
                    assertThrows(InvalidMaximumMalformedRecordsException.class, () -> jobs.setMaximumMalformedRecords(-2)).getMessage());
            assertEquals(-1, jobs.getMaximumMalformedRecords());
        } finally {
            jobs.setMaximumMalformedRecords(before);
        }
        // The preview limit read through the JMX bean equals the value the getter returns.
        assertEquals(jobs.getMaximumPreviewRecords(), ManagementFactory.getPlatformMBeanServer()
                .getAttribute(new ObjectName("com.pb.spectrum.platform.configuration:manager=JobConfigurationManager"), "MaximumPreviewRecords"));
    }

    @Test
    void exposedJobsAndTheStreamLocationsOfAJobAndItsEmbeddedFlowsAreListed() throws Exception {
        login("alice");
        DataflowConfigurationManager dataflows = ServerContext.bean("dataflowConfigurationManager", DataflowConfigurationManager.class);
        FlowConfigurationManager flows = ServerContext.bean("flowConfigurationManager", FlowConfigurationManager.class);
        String job = unique("JOB");
        String service = unique("SVC");
        // These stages are deployed with TestSettings as their settings class. The embedded flow
        // stage is deployed with null for it.
        List.of("Read from File", "splitter", "Writer").forEach(s -> deployed(s, TestSettings.class.getName()));
        deployed("embeddedflow", null);
        DataflowVersionDefinition jobFlow = dataflow(job, DataflowType.Job, "Read from File", "splitter");
        // Both top-level job stages are given the same settings with a url element.
        jobFlow.getStages().forEach(s -> s.setSettings("<settings><url>file:/data/in.csv</url></settings>"));
        DataflowStageDefinition embedded = new DataflowStageDefinition("embeddedflow", "Inner");
        // The child subflow is named "Child" and has one Writer stage whose settings give a
        // protocol and a path in separate elements.
        DataflowVersionDefinition child = dataflow("Child", DataflowType.Subflow, "Writer");
        child.getStages().iterator().next().setSettings("<settings><protocol>file</protocol><path>/data/out.csv</path></settings>");
        embedded.setChildDataflowVersionDefinition(child);
        jobFlow.getStages().add(embedded);
        dataflows.addDataflow(jobFlow);
        dataflows.addDataflow(passThrough(dataflow(service, DataflowType.Service, deployedStage())));
        dataflows.expose(flows.getCurrentSavedId(job));
        dataflows.expose(flows.getCurrentSavedId(service));

        // The exposed job is listed and the exposed service is not, so only flows of the Job type
        // count.
        assertTrue(jobs.listExposedJobs().contains(job));
        assertFalse(jobs.listExposedJobs().contains(service));
        // Read from File is reported with its url setting. The child's Writer is reported with its
        // name prefixed by "Child." and a URL made from protocol "file" and path "/data/out.csv",
        // giving "file:/data/out.csv". The splitter does not appear, although it has the same
        // settings.
        assertEquals(List.of("Read from File file:/data/in.csv", "Child.Writer file:/data/out.csv"),
                jobs.getJobStreams(job).stream().map(l -> l.getStageName() + " " + l.getStreamURL()).toList());
        // A job name that does not exist gives an empty list, not an exception.
        assertEquals(List.<StageStreamLocation>of(), jobs.getJobStreams(unique("nope")));
    }

    @Test
    void aRuntimeNodeLeavingTheClusterHasItsJobsCleanedUp() {
        // The cluster configuration manager is used here through its node listener interface.
        ClusterNodeListener cluster = ServerContext.bean("clusterConfigurationManager", ClusterNodeListener.class);
        JobTransactionProvider transactions = ServerContext.bean("jobTransactionProvider", JobTransactionProvider.class);
        String runtime = unique("rt");
        String transaction = unique("tx");
        cluster.nodeAdded(new ClusterNode(runtime, NodeType.Runtime, unique("broker")));
        cluster.nodeAdded(new ClusterNode(transaction, NodeType.Transaction, unique("broker")));
        // Removing the runtime node starts job cleanup for it. Removing the transaction node does
        // not, so only runtime nodes appear among the cleaned-up nodes.
        cluster.nodeRemoved(runtime, NodeType.Runtime);
        cluster.nodeRemoved(transaction, NodeType.Transaction);
        assertTrue(transactions.getCleanedUpNodes().contains(runtime));
        assertFalse(transactions.getCleanedUpNodes().contains(transaction));
    }
}
