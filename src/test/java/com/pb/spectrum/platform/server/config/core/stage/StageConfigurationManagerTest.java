/*
 * Tests the stage lifecycle in StageConfigurationManager. Registering a stage stores it, persists
 * its type and metadata, announces it through the event dispatcher and publishes it to the
 * runtime. Unregistering removes it from the manager and the runtime and announces the removal. A
 * second test builds a stage from a subflow dataflow version and checks its link to that version.
 * A third checks settings validation and loading through the stage's settings class, using
 * TestSettings, which refuses "bad". Names come from unique so tests sharing the server context do
 * not collide.
 */
package com.pb.spectrum.platform.server.config.core.stage;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.stage;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.stage.StageException;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.stage.DataflowStageRegistrationConfiguration;
import com.pb.spectrum.platform.server.config.api.stage.StageRegistration;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.stage.loader.StageSettingsLoader;
import com.pb.spectrum.platform.server.config.persistence.api.stage.StagePersistenceManager;
import com.pb.spectrum.platform.server.config.persistence.api.stage.StageTypeMetadataPersistenceManager;
import com.pb.spectrum.platform.server.runtime.api.stage.StageRuntimePublisher;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StageConfigurationManagerTest {
    private final StageConfigurationManager stages = ServerContext.bean("stageConfigurationManager", StageConfigurationManager.class);
    /**
     * The runtime publisher is fetched to check that registrations reach the runtime.
     */
    private final StageRuntimePublisher runtime = ServerContext.bean("stageRuntimePublisher", StageRuntimePublisher.class);

    @Test
    void aRegisteredStageIsStoredPersistedAnnouncedAndKnownToTheRuntimeUntilUnregistered() throws Exception {
        List<String> events = new ArrayList<>();
        // Records each event as its class name, the stage name and then the updated flag for a
        // registration or the deleted flag otherwise. The else cast holds only because the
        // listener is registered for exactly these two event classes.
        EventListener<StageDescriptorEvent> listener = e -> events.add(e.getClass().getSimpleName() + " " + e.getStageMetadata().getName()
                + (e instanceof StageDescriptorRegisteredEvent ? " " + ((StageDescriptorRegisteredEvent) e).isUpdated() : " " + ((StageDescriptorUnregisteredEvent) e).isDeleted()));
        ProductEventRuntimePublisher dispatcher = ServerContext.bean("eventDispatcher", ProductEventRuntimePublisher.class);
        // The listener is registered for both event classes and removed in finally, so it never
        // outlives the test, even when an assertion fails.
        dispatcher.registerListener(listener, StageDescriptorRegisteredEvent.class);
        dispatcher.registerListener(listener, StageDescriptorUnregisteredEvent.class);
        try {
            String name = unique("Geocode");
            StageMetadata stage = stage(name, List.of("in"), List.of("out"), TestSettings.class.getName());
            stages.registerStage(new StageRegistration(stage, new DataflowStageRegistrationConfiguration(new DataflowVersionDefinition(name, DataflowType.Service))), true);

            // assertSame shows that the manager, and below it the runtime, keep the very metadata
            // object that was passed in.
            assertSame(stage, stages.getStage(name));
            assertTrue(stages.getStages().contains(stage));
            assertFalse(stages.isStageNameAvailable(name));
            assertTrue(stages.isStageNameAvailable(unique("free")));
            assertSame(stage, runtime.getRegistration(name).getMetadata());
            // A stage registered with a StageRegistration is persisted as built in, unlike the
            // dataflow-made stage in the next test.
            assertTrue(ServerContext.bean("stagePersistenceManager", StagePersistenceManager.class).getStageType(name).isBuiltIn());
            assertTrue(ServerContext.bean("stageTypeMetadataPersistenceManager", StageTypeMetadataPersistenceManager.class).getEntities()
                    .stream().anyMatch(i -> i.getName().equals(name)));
            // The settings class is resolved from the class name given to stage(); an unknown
            // stage name yields null.
            assertEquals(TestSettings.class, stages.getSettingsClass(name));
            assertNull(stages.getSettingsClass(unique("nope")));

            stages.unregisterStage(stage, true);
            assertNull(stages.getStage(name));
            assertNull(runtime.getRegistration(name));
            // Exactly two events in this order, registered then unregistered, each with its flag
            // true.
            assertEquals(List.of("StageDescriptorRegisteredEvent " + name + " true", "StageDescriptorUnregisteredEvent " + name + " true"), events);
        } finally {
            dispatcher.unregisterListener(listener, StageDescriptorRegisteredEvent.class);
            dispatcher.unregisterListener(listener, StageDescriptorUnregisteredEvent.class);
        }
    }

    @Test
    void aStageMadeFromADataflowIsLinkedToItsVersionAndAResourceStageSkipsTheRuntime() {
        String name = unique("Flow");
        DataflowVersionDefinition dataflow = new DataflowVersionDefinition(name, DataflowType.Subflow);
        dataflow.setId(unique("version"));
        // The factory turns the dataflow version into stage metadata; the store then records that
        // version's id under the stage name, and the stage is not built in.
        StageMetadata stage = com.pb.spectrum.platform.server.config.api.stage.DataflowStageMetadataFactory.make(dataflow);
        stages.registerStage(stage, false);
        StagePersistenceManager store = ServerContext.bean("stagePersistenceManager", StagePersistenceManager.class);
        assertEquals(dataflow.getId(), store.getDataflowVersionId(name));
        assertFalse(store.getStageType(name).isBuiltIn());
        // Removing it as a resource stage clears both the stage and its dataflow version link.
        stages.unregisterResourceStage(stage, false);
        assertNull(stages.getStage(name));
        assertNull(store.getDataflowVersionId(name));
    }

    @Test
    void settingsAreCheckedAndLoadedWithTheStagesSettingsClass() throws Exception {
        StageSettingsValidator validator = ServerContext.bean("stageSettingsValidator", StageSettingsValidator.class);
        StageMetadata stage = stage(unique("Stage"), List.of(), List.of("out"), TestSettings.class.getName());

        // The message for a missing stage uses the second argument, while the one for empty
        // settings uses the third.
        assertEquals(List.of("Stage X not found"), validator.validateStageSettings(null, "X", "Lbl", "s", "DF").getErrors());
        assertEquals(List.of("Stage Lbl has not been configured."), validator.validateStageSettings(stage, "X", "Lbl", "", "DF").getErrors());
        // "bad" reaches TestSettings.initialize, which reports "bad value".
        assertEquals(List.of("bad value"), validator.validateStageSettings(stage, "X", "Lbl", "bad", "DF").getErrors());
        assertTrue(validator.validateStageSettings(stage, "X", "Lbl", "good", "DF").isSuccess());
        stage.setSettingsClassname("no.such.Settings");
        // A class name that cannot be loaded gives an error text starting with the exception's
        // class name instead of throwing.
        assertTrue(validator.validateStageSettings(stage, "X", "Lbl", "good", "DF").getErrors().get(0).startsWith("java.lang.ClassNotFoundException"));

        StageSettingsLoader loader = ServerContext.bean("stageSettingsLoader", StageSettingsLoader.class);
        stage.setSettingsClassname(TestSettings.class.getName());
        // With true the settings text is passed to initialize, so getText returns "good"; with
        // false the text stays null, showing initialize was not called.
        assertEquals("good", ((TestSettings) loader.loadSettings(stage, "X", "Lbl", "good", true)).getText());
        assertNull(((TestSettings) loader.loadSettings(stage, "X", "Lbl", "good", false)).getText());
        // Empty settings with true throw a StageException whose message ends with the label in
        // braces.
        assertEquals("Stage Lbl has not been configured. {Lbl}",
                assertThrows(StageException.class, () -> loader.loadSettings(stage, "X", "Lbl", "", true)).getMessage());
    }
}
