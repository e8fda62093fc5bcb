/*
 * Checks that the metadata graph and the flow persisters are wired together through beans taken
 * from the shared server context. The graph manager shows the dataflow and process-flow
 * transitions only while their transition managers run. Each flow entity type has exactly one
 * persister, and that persister writes to and removes from its own entity store. The graph bean
 * sits in a field and both tests read it. The first test stops both transition managers and
 * restarts them in a finally block, so later tests see the graph as it was.
 */
package com.pb.spectrum.platform.server.config.core.dataflow.metadata;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.JOB_TYPE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.metadata.MetadataPersister;
import com.pb.spectrum.api.metadata.activity.ProcessFlowActivityInfo;
import com.pb.spectrum.api.metadata.report.DataflowReportInfo;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowInfo;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityTypeInfo;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowInfo;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.metadata.PlatformMetadataConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.graph.impl.MetadataGraphManagerMBean;
import com.pb.spectrum.platform.server.config.core.processflow.metadata.ProcessFlowMetadataTransitionManager;
import com.pb.spectrum.platform.server.config.persistence.api.MetadataEntityStore;
import com.pb.spectrum.platform.server.config.persistence.api.stage.StageTypeInfo;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FlowMetadataTest {
    /**
     * Shared by both tests; the first reads it before and after the managers change so that the
     * counts can be compared.
     */
    private final MetadataGraphManagerMBean graph = ServerContext.bean("metadataGraphManagerMBean", MetadataGraphManagerMBean.class);

    @Test
    void theFlowTransitionsAreInTheGraphWhileTheirManagersRun() {
        DataflowMetadataTransitionManager dataflowTransitions = ServerContext.bean("dataflowMetadataTransitionManager", DataflowMetadataTransitionManager.class);
        ProcessFlowMetadataTransitionManager processFlowTransitions = ServerContext.bean("processFlowMetadataTransitionManager", ProcessFlowMetadataTransitionManager.class);
        // Transition strings have the form source-[property]->target and are matched literally, so
        // renaming an entity or an edge breaks these assertions.
        String dataflowPath = "platform_Dataflow-[currentSaved]->platform_DataflowVersion";
        String processFlowPath = "platform_ProcessFlow-[currentSaved]->platform_ProcessFlowVersion";
        // Baseline with both managers running: both flow paths are among the tail impact-analysis
        // transitions, and the stage-type edge is among the head ones.
        assertTrue(graph.getTailIncludeImpactAnalysisTransitions().containsAll(List.of(dataflowPath, processFlowPath)));
        assertTrue(graph.getHeadIncludeImpactAnalysisTransitions().contains("platform_Stage-[stageType]->platform_DataflowStage"));
        // Lineage is compared by count, not by content: the size must drop when the managers stop
        // and return to exactly this number after they restart.
        int lineage = graph.getTailIncludeLineageTransitions().size();
        // The stops sit inside try so that the restart in finally runs even when an assertion
        // fails, which leaves the shared managers running for other tests.
        try {
            dataflowTransitions.stop();
            processFlowTransitions.stop();
            assertFalse(graph.getTailIncludeImpactAnalysisTransitions().contains(dataflowPath));
            assertFalse(graph.getTailIncludeImpactAnalysisTransitions().contains(processFlowPath));
            // Strictly less means at least one lineage transition belongs to the stopped managers.
            assertTrue(graph.getTailIncludeLineageTransitions().size() < lineage);
        } finally {
            dataflowTransitions.start();
            processFlowTransitions.start();
        }
        assertTrue(graph.getTailIncludeImpactAnalysisTransitions().containsAll(List.of(dataflowPath, processFlowPath)));
        // Equality with the baseline shows that a restart brings the lineage set back to its
        // earlier size, no more and no fewer.
        assertEquals(lineage, graph.getTailIncludeLineageTransitions().size());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void theFlowPersistersAreRegisteredAndWriteToTheirStores() {
        PlatformMetadataConfigurationManager provider = ServerContext.bean("platformMetadataConfigurationManager", PlatformMetadataConfigurationManager.class);
        // Each sample entity maps to the bean name of the store its persister should write to;
        // iteration order of Map.of is unspecified, so each entry must stand on its own.
        Map<Object, String> stores = Map.of(
                new StageTypeInfo("s1", "Stage1"), "stageTypeMetadataPersistenceManager",
                new DataflowInfo(), "dataflowVersionMetadataPersistenceManager",
                new DataflowReportInfo(), "dataflowReportMetadataPersistenceManager",
                new ActivityTypeInfo("a1", "Activity1"), "activityTypeMetadataPersistenceManager",
                new ProcessFlowInfo(), "processFlowVersionMetadataPersistenceManager",
                new ProcessFlowActivityInfo(), "jobActivityDataSourcePersistenceManager");
        stores.forEach((entity, storeName) -> {
            // Process-flow activity persisters are looked up under the job type name, and all
            // other types under the wildcard name "*".
            String entityName = entity instanceof ProcessFlowActivityInfo ? JOB_TYPE : "*";
            // The raw cast lets the returned list be used as a list of MetadataPersister; the
            // method suppresses the resulting warnings.
            List<MetadataPersister> persisters = (List) provider.getMetadataPersisters(entity.getClass(), entityName);
            // Exactly one persister per type; the store name is the failure message, so a failure
            // names its entry.
            assertEquals(1, persisters.size(), storeName);
            MetadataEntityStore<Object> store = ServerContext.bean(storeName, MetadataEntityStore.class);
            // Persist then remove is a round trip checked with contains, which uses equals: the
            // entity is found after persist and gone after remove, so each store ends as it began.
            persisters.get(0).persist(entity);
            assertTrue(store.getEntities().contains(entity), storeName);
            persisters.get(0).remove(entity);
            assertFalse(store.getEntities().contains(entity), storeName);
        });
        // The edge from process-flow activity to activity file item must also be in the tail
        // impact-analysis transitions.
        assertTrue(graph.getTailIncludeImpactAnalysisTransitions().contains("platform_ProcessFlowActivity-[fromActivityFileItem]->platform_ActivityFileItem"));
    }
}
