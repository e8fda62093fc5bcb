/*
 * Tests the process flow configuration manager through the shared server context: adding, locking,
 * updating and deleting definitions, exposing and unexposing them, XML import and export, activity
 * registration and run options. Fixtures from FlowFixtures build flows around a uniquely named job
 * activity, so each test works on fresh names and does not clash with other tests sharing the
 * store. Check-out state is read straight from the persistence manager to see what the manager
 * recorded. Each test logs in as a named user first, and the security context is cleared
 * afterwards so that user does not carry into the next test.
 */
package com.pb.spectrum.platform.server.config.core.processflow;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.JOB_TYPE;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.dataflow;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.processFlow;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.platform.server.common.validation.ValidationResults;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowType;
import com.pb.spectrum.platform.server.config.api.dataflow.DataflowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.dataflow.NotificationDefinition;
import com.pb.spectrum.platform.server.config.api.flow.EntityType;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterface;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityInterfaceLocation;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityLocationMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ActivityMetadata;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowConfigurationException;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowDescriptor;
import com.pb.spectrum.platform.server.config.api.processflow.ProcessFlowVersionDefinition;
import com.pb.spectrum.platform.server.config.api.processflow.StreamDataSourceLocation;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.dataflow.DataflowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.flow.FlowConfigurationManager;
import com.pb.spectrum.platform.server.config.core.processflow.impl.ProcessFlowConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.versioning.VersionConfigurationManager;
import com.pb.spectrum.platform.server.config.core.versioning.VersionHistory;
import com.pb.spectrum.platform.server.config.persistence.api.activity.ActivityPersistenceManager;
import com.pb.spectrum.platform.server.config.persistence.api.processflow.ActivityTypeMetadataPersistenceManager;
import com.pb.spectrum.platform.server.config.persistence.api.processflow.ProcessFlowPersistenceManager;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class ProcessFlowConfigurationManagerTest {
    /**
     * Import template in which each test replaces NAME, JOB and REF. It holds one job activity
     * with a stream input and an output that points back to an input location by id, plus a
     * success activity, one transition, one property and one notification. Because String.replace
     * rewrites every match, JOB sets the activity's name and its label together.
     */
    private static final String IMPORT = "<!--Exported by hand--><imported_processflow exposed=\"false\"><processflow id=\"NAME\" schema_version=\"1\">"
            + "<created_by>admin</created_by><created_date>1/05/24 10:30 AM</created_date><activities>"
            + "<activity id=\"a1\" name=\"JOB\" type=\"" + JOB_TYPE + "\" label=\"JOB\"><inputs><concrete_location id=\"l1\" name=\"Read from File\">"
            + "<stream_location id=\"s1\"><url>file:/data/in.csv</url></stream_location></concrete_location></inputs>"
            + "<outputs><ref_location id=\"l2\" name=\"Copy\" ref_id=\"REF\"/></outputs></activity>"
            + "<activity id=\"a2\" name=\"success\" type=\"success\" label=\"Success\"/></activities>"
            + "<transitions><transition label=\"t1\" from=\"a1\" to=\"a2\"/></transitions><properties><property name=\"k\">v</property></properties>"
            + "<notifications><notification><subject>Flow ${processFlowName}</subject><message>m</message>"
            + "<destinations><destination>ops@localhost</destination></destinations></notification></notifications></processflow></imported_processflow>";

    private final ProcessFlowConfigurationManagerImpl processFlows = ServerContext.bean("processFlowConfigurationManager", ProcessFlowConfigurationManagerImpl.class);
    private final FlowConfigurationManager flows = ServerContext.bean("flowConfigurationManager", FlowConfigurationManager.class);
    /**
     * Read directly so the tests can see which check-out user the manager stored, apart from the
     * manager's own view.
     */
    private final ProcessFlowPersistenceManager store = ServerContext.bean("processFlowPersistenceManager", ProcessFlowPersistenceManager.class);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void definitionsAreAddedLockedUpdatedAndDeleted() throws Exception {
        // Adding a definition records the logged-in user as creator and leaves the flow checked
        // out to that user, as the assertions below show.
        login("alice");
        String job = unique("JOB");
        String name = unique("PF");
        processFlows.addDefinition(processFlow(name, job));
        ProcessFlowVersionDefinition stored = processFlows.getDefinition(name);
        assertNotNull(stored.getId());
        assertEquals("alice", stored.getCreatedBy());
        assertEquals("alice", store.getCheckedOutUser(name));
        assertTrue(processFlows.processFlowExists(name));
        assertEquals("alice", processFlows.getProcessFlowDescriptorByName(name).getCreatedBy());
        assertEquals(name, processFlows.getProcessFlowDescriptor(name).getName());
        assertTrue(processFlows.listAllDescriptors().stream().anyMatch(d -> d.getName().equals(name)));
        assertEquals(List.of(name), processFlows.listConnectedProcessFlows(job).stream().map(ProcessFlowDescriptor::getName).toList());
        // The current saved version id is kept so that bob can load that version below.
        String version = flows.getCurrentSavedId(name);

        // As a second user, check-in is refused while alice holds the lock, but loading still
        // works and shows the flow locked and read-only. forceCheckIn then releases it regardless
        // of owner, after which a normal check-in fails because nothing is checked out.
        login("bob");
        assertEquals("Process flow currently checked out to alice",
                assertThrows(ProcessFlowConfigurationException.class, () -> processFlows.checkIn(name)).getMessage());
        var seen = processFlows.loadDataFlow(name, version, true);
        assertTrue(seen.isLocked() && seen.isReadOnly());
        assertEquals("alice", seen.getLockedByUser());
        processFlows.forceCheckIn(name);
        assertEquals("Process flow is not checked out. Check-in failed.",
                assertThrows(ProcessFlowConfigurationException.class, () -> processFlows.checkIn(name)).getMessage());

        login("alice");
        processFlows.checkOut(name);
        // A fresh fixture with one label changed serves as the edited flow. The update must keep
        // alice as creator and not take the creator from the new object.
        ProcessFlowVersionDefinition changed = processFlow(name, job);
        changed.getActivities().get(0).setLabel("Renamed");
        processFlows.updateDefinition(changed);
        assertEquals("Renamed", processFlows.getDefinition(name).getActivities().get(0).getLabel());
        assertEquals("alice", processFlows.getDefinition(name).getCreatedBy());
        processFlows.checkIn(name);
        assertNull(store.getCheckedOutUser(name));

        // Once the flow is deleted, update and check-out of the same name each fail with their own
        // message.
        processFlows.deleteDefinition(name);
        assertFalse(processFlows.processFlowExists(name));
        assertEquals("Cannot create a null process", assertThrows(ProcessFlowConfigurationException.class, () -> processFlows.addDefinition(null)).getMessage());
        assertEquals("Process Flow does not exist. Update failed: " + name,
                assertThrows(ProcessFlowConfigurationException.class, () -> processFlows.updateDefinition(changed)).getMessage());
        assertEquals("Unable to checkout process flow " + name, assertThrows(ProcessFlowConfigurationException.class, () -> processFlows.checkOut(name)).getMessage());
    }

    @Test
    void aSecondFlowOfTheSameNameIsRefused() throws Exception {
        login("alice");
        String name = unique("PF");
        processFlows.addDefinition(processFlow(name, unique("JOB")));
        // The rejected second flow has no activities, so the stored flow still having two shows
        // that the first definition was left untouched.
        ProcessFlowVersionDefinition other = processFlow(name, unique("JOB"));
        other.setActivities(new java.util.ArrayList<>());
        assertThrows(ProcessFlowExistsException.class, () -> processFlows.addDefinition(other));
        assertEquals(2, processFlows.getDefinition(name).getActivities().size());
    }

    @Test
    void onlyAValidFlowIsExposedAndItIsUnpublishedThroughItsJob() throws Exception {
        login("alice");
        String job = unique("JOB");
        String name = unique("PF");
        processFlows.addDefinition(processFlow(name, job));
        // Exposing an already exposed version succeeds again, so expose can be repeated.
        assertTrue(processFlows.validateDefinition(name).isSuccess());
        assertTrue(processFlows.expose(flows.getCurrentSavedId(name)).isSuccess());
        assertTrue(processFlows.expose(flows.getCurrentSavedId(name)).isSuccess());
        assertTrue(processFlows.isProcessFlowExposed(name));
        // Unpublishing through the job returns an empty list here, yet it still unexposes the
        // connected flow, as the next assertion checks.
        assertEquals(List.of(), processFlows.unpublishConnectedProcessFlows(job));
        assertFalse(processFlows.isProcessFlowExposed(name));
        processFlows.expose(flows.getCurrentSavedId(name));
        processFlows.unexpose(name);
        assertFalse(processFlows.isProcessFlowExposed(name));

        // A flow with no activities can be saved but not exposed. Expose returns both validation
        // errors in this order and leaves the flow unexposed.
        String empty = unique("PF");
        ProcessFlowVersionDefinition emptyFlow = new ProcessFlowVersionDefinition();
        emptyFlow.setName(empty);
        processFlows.addDefinition(emptyFlow);
        ValidationResults results = processFlows.expose(flows.getCurrentSavedId(empty));
        assertEquals(List.of("No activities have been added", "Process flow does not contain a success activity"), results.getErrors());
        assertFalse(processFlows.isProcessFlowExposed(empty));

        // Validating an unsaved definition reports an activity whose name matches no registered
        // activity.
        ProcessFlowVersionDefinition unknown = processFlow(unique("PF"), job);
        unknown.getActivities().get(0).setActivityName("Unknown");
        assertEquals(List.of("Activity Unknown is not available"), processFlows.validateDefinition(unknown).getErrors());
        // A null version id is rejected with IllegalArgumentException, not with the manager's own
        // exception type.
        assertEquals("versionId cannot be null", assertThrows(IllegalArgumentException.class, () -> processFlows.expose(null)).getMessage());
    }

    @Test
    void anImportKeepsActivitiesLocationsTransitionsPropertiesAndNotificationsAndItsExportImportsAgain() throws Exception {
        login("alice");
        String name = unique("PF");
        String job = unique("JOB");
        // Every NAME and JOB in the template is rewritten. REF is then set to l1 below, so the
        // output location refers to the stream input of the same activity.
        String xml = IMPORT.replace("NAME", name).replace("JOB", job);
        // After this import the store records no check-out user, unlike a flow added through
        // addDefinition.
        processFlows.importProcessFlow(xml.replace("REF", "l1"), false);
        assertTrue(processFlows.processFlowExists(name));
        assertNull(store.getCheckedOutUser(name));
        ProcessFlowVersionDefinition stored = processFlows.getDefinition(name);
        String summary = summary(stored);
        // Per activity the summary lists id, name, type, label, inputs and outputs, then the
        // transitions, properties and notifications. The ref output resolves to the same URL as
        // l1, and the job activity's name and label both equal the job name.
        assertEquals("[a1," + job + "," + JOB_TYPE + "," + job + ",[ConcreteActivityLocation:Read from File:file:/data/in.csv],"
                + "[RefActivityLocation:Copy:file:/data/in.csv], a2,success,success,Success,[],[]] [t1:a1>a2] {k=v} [Flow ${processFlowName}|m|[ops@localhost]]", summary);
        // The transition must point at the very activity object held in the list, not at a
        // separate copy with the same id.
        assertSame(stored.getActivities().get(0), stored.getTransitions().get(0).getFromActivity());
        // A second import of the same flow with the same flag is refused.
        assertEquals("Process flow already exists.", assertThrows(ProcessFlowConfigurationException.class,
                () -> processFlows.importProcessFlow(xml.replace("REF", "l1"), false)).getMessage());

        // The export of the saved version starts with an XML comment. Importing it over the
        // existing flow keeps the same content and adds a version history entry whose name starts
        // with Backed up.
        String exported = processFlows.exportProcessFlowByVersionId(flows.getCurrentSavedId(name));
        assertTrue(exported.startsWith("<!--Exported "), exported);
        processFlows.importProcessFlow(exported);
        assertEquals(summary, summary(processFlows.getDefinition(name)));
        assertTrue(ServerContext.bean("versionConfigurationManager", VersionConfigurationManager.class).getVersionHistory(name, EntityType.ProcessFlow)
                .stream().map(VersionHistory::getName).anyMatch(v -> v != null && v.startsWith("Backed up ")));
        // Cutting the export down to the bare processflow element lets parseDataflowXML read it
        // directly, and it yields the same summary again.
        assertEquals(summary, summary(processFlows.parseDataflowXML(exported.substring(exported.indexOf("<processflow ")).replace("</imported_processflow>", "").getBytes())));

        // With REF set to an id that no location has, the import fails. The innermost cause,
        // reached by following getCause to the end, names the missing id.
        Throwable dangling = assertThrows(ProcessFlowConfigurationException.class, () -> processFlows.importProcessFlow(xml.replace("REF", "zz"), true));
        while (dangling.getCause() != null) {
            dangling = dangling.getCause();
        }
        assertEquals("Cannot find referenced location with id=zz", dangling.getMessage());
        // A name made only of a space counts as no name for export.
        ProcessFlowVersionDefinition unnamed = new ProcessFlowVersionDefinition();
        unnamed.setName(" ");
        assertEquals("Process Flow must have a valid name before exporting.",
                assertThrows(ProcessFlowConfigurationException.class, () -> processFlows.exportProcessFlow(unnamed, false)).getMessage());
    }

    @Test
    void anExposedExportIsExposedAgainAndWithNobodyLoggedInAnImportIsOwnedByTheSystem() throws Exception {
        login("alice");
        String name = unique("PF");
        processFlows.addDefinition(processFlow(name, unique("JOB")));
        processFlows.checkIn(name);
        processFlows.expose(flows.getCurrentSavedId(name));
        // Exported while the flow is exposed, so importing it after deletion brings the exposed
        // state back.
        String exported = processFlows.exportProcessFlowByVersionId(flows.getCurrentSavedId(name));
        // Kept for the second import below, which runs with nobody logged in.
        String plain = processFlows.exportProcessFlow(processFlows.getDefinition(name), false);
        processFlows.deleteDefinition(name);
        processFlows.importProcessFlow(exported, false);
        assertTrue(processFlows.isProcessFlowExposed(name));
        processFlows.deleteDefinition(name);

        // With no authentication present, the import is credited to the user name system and is
        // not left checked out.
        SecurityContextHolder.clearContext();
        processFlows.importProcessFlow(plain, false);
        assertEquals("system", processFlows.getDefinition(name).getCreatedBy());
        assertNull(store.getCheckedOutUser(name));
    }

    @Test
    void registeredActivitiesAreStoredAndAnUpdateRewritesTheLocationsOfTheFlowsThatRunThem() throws Exception {
        login("alice");
        String job = unique("JOB");
        String name = unique("PF");
        processFlows.addDefinition(processFlow(name, job));
        // Adding the flow registers its job activity, looked up by name and then type, so swapping
        // the arguments finds nothing. Its job version id is expected to be version-of- followed
        // by the job name.
        assertEquals("version-of-" + job, processFlows.getActivity(job, JOB_TYPE).getJobVersionId());
        assertTrue(processFlows.getActivities().contains(processFlows.getActivity(job, JOB_TYPE)));
        assertNull(processFlows.getActivity(JOB_TYPE, job));
        ActivityPersistenceManager activities = ServerContext.bean("activityPersistenceManager", ActivityPersistenceManager.class);
        assertEquals("version-of-" + job, activities.getDataflowVersionId(job));
        assertTrue(ServerContext.bean("activityTypeMetadataPersistenceManager", ActivityTypeMetadataPersistenceManager.class)
                .getEntities().stream().anyMatch(i -> i.getName().equals(job)));

        // New metadata for the same job, with version v2 and a second input named Lookup after the
        // existing Read from File.
        ActivityMetadata twoInputs = new ActivityMetadata(job, JOB_TYPE, "v2", new ActivityInterface(false, false,
                List.of(new ActivityLocationMetadata("Read from File"), new ActivityLocationMetadata("Lookup")), List.of()));
        // Re-registering rewrites the inputs of the flows that run this job. The existing Read
        // from File input keeps location id l1, while the new Lookup input has no location id yet.
        processFlows.register(twoInputs, true);
        ActivityInterfaceLocation[] inputs = processFlows.getDefinition(name).getActivities().get(0).getInputs();
        assertEquals(List.of("l1:Read from File", "null:Lookup"), Arrays.stream(inputs).map(l -> l.getLocationId() + ":" + l.getName()).toList());
        assertEquals("v2", activities.getDataflowVersionId(job));

        // Unregistering with false removes the activity and its version id but keeps its activity
        // type. The second call, with true, removes the type as well.
        processFlows.unregister(twoInputs, false);
        assertNull(processFlows.getActivity(job, JOB_TYPE));
        assertNull(activities.getDataflowVersionId(job));
        assertNotNull(activities.getActivityType(job));
        processFlows.unregister(twoInputs, true);
        assertNull(activities.getActivityType(job));
    }

    @Test
    void runOptionsFillUnconnectedInputsFromTheJobAndNotificationsArePreviewed() throws Exception {
        login("alice");
        String job = unique("JOB");
        // A real job dataflow whose Read from File stage carries a file URL in its settings, so
        // the run options can fill the unconnected input from it.
        DataflowVersionDefinition jobFlow = dataflow(job, DataflowType.Job, "Read from File");
        jobFlow.getStages().iterator().next().setSettings("<settings><url>file:/data/in.csv</url></settings>");
        ServerContext.bean("dataflowConfigurationManager", DataflowConfigurationManager.class).addDataflow(jobFlow);
        String name = unique("PF");
        processFlows.addDefinition(processFlow(name, job));

        // The options XML labels the job activity with the job name and includes the URL copied
        // from the stage settings. An unknown flow name yields an empty string, not an exception.
        String options = processFlows.getProcessFlowOptions(name);
        assertTrue(options.contains("label=\"" + job + "\"") && options.contains("<url>file:/data/in.csv</url>"), options);
        assertEquals("", processFlows.getProcessFlowOptions(unique("nope")));

        NotificationDefinition notification = new NotificationDefinition();
        notification.setSubjectTemplate("Flow ${processFlowName} ${status}");
        notification.setMessageTemplate("By ${username}");
        notification.setDestinations(List.of("ops@localhost"));
        // With no run data, each placeholder is filled with its own name in upper snake case; for
        // example ${processFlowName} becomes PROCESS_FLOW_NAME.
        var preview = processFlows.previewNotification(notification);
        assertEquals(List.of("Flow PROCESS_FLOW_NAME STATUS", "By USERNAME"), List.of(preview.getSubject(), preview.getMessage()));
    }

    /**
     * Flattens a flow into one string, so an import, its re-import and a parse of its export can
     * be compared for equal content in a single assertion.
     */
    private static String summary(ProcessFlowVersionDefinition flow) {
        return flow.getActivities().stream().map(a -> String.join(",", a.getActivityId(), a.getActivityName(), a.getType(), a.getLabel(),
                        locations(a.getInputs()).toString(), locations(a.getOutputs()).toString())).toList()
                + " " + flow.getTransitions().stream().map(t -> t.getLabel() + ":" + t.getFromActivity().getActivityId() + ">" + t.getToActivity().getActivityId()).toList()
                + " " + flow.getProperties()
                + " " + flow.getNotifications().stream().map(n -> n.getSubjectTemplate() + "|" + n.getMessageTemplate() + "|" + n.getDestinations()).toList();
    }

    /**
     * Describes each location by class simple name, name and stream URL, or null when it has no
     * location. The cast expects every location in these tests to be a stream source.
     */
    private static List<String> locations(ActivityInterfaceLocation[] locations) {
        return Arrays.stream(locations).map(l -> l.getClass().getSimpleName() + ":" + l.getName() + ":"
                + (l.getLocation() == null ? null : ((StreamDataSourceLocation) l.getLocation()).getUrl())).toList();
    }
}
