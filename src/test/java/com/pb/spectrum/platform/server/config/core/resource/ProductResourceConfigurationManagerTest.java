/*
 * Tests the product resource configuration manager through the beans of a shared server context.
 * The tests cover registering modules, creating, updating and deleting resource configurations,
 * memory and override settings, and authorization refusals. They also cover per-node creation and
 * removal status reports, expiration reports, links from resources to product data, and graph
 * edges from stage database options. Each test instance gets its own random product name, so data
 * left in the shared beans by other tests never matches its lookups. Every test runs logged in as
 * admin, and the security context is cleared afterwards.
 */
package com.pb.spectrum.platform.server.config.core.resource;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.login;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.loginWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.component.ExpirationInfo;
import com.g1.dcg.component.VersionInfo;
import com.g1.dcg.stage.metadata.ConcreteFieldType;
import com.g1.dcg.stage.metadata.Field;
import com.g1.dcg.stage.metadata.Option;
import com.g1.dcg.stage.metadata.Port;
import com.g1.dcg.stage.metadata.Schema;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.metadata.stage.DataflowStageInfo;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.eventing.EventListener;
import com.pb.spectrum.platform.server.common.eventing.ProductEventRuntimePublisher;
import com.pb.spectrum.platform.server.config.api.cluster.NodeStatus;
import com.pb.spectrum.platform.server.config.api.cluster.Status;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceArtifacts;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfiguration;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceConfigurationException;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceDescriptor;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceFileOverrides;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceIdentifier;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceModule;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceProduct;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.cluster.ResourceStatusConfigurationManager;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.core.resource.persistence.ResourceToStagePersister;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;
import com.pb.spectrum.platform.server.runtime.api.resource.ProductResourceRuntimePublisher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;

class ProductResourceConfigurationManagerTest {
    private final ProductResourceConfigurationManagerImpl resources = ServerContext.bean("productResourceConfigurationManager", ProductResourceConfigurationManagerImpl.class);
    private final ProductResourceRuntimePublisher runtime = ServerContext.bean("productResourceRuntimePublisher", ProductResourceRuntimePublisher.class);
    private final StageConfigurationManager stages = ServerContext.bean("stageConfigurationManager", StageConfigurationManager.class);
    private final ResourceStatusConfigurationManager statuses = ServerContext.bean("resourceStatusConfigurationManager", ResourceStatusConfigurationManager.class);
    /**
     * A random UUID suffix keeps each test's modules and resources apart from other tests, since
     * the beans and their stores are shared across the whole run.
     */
    private final String product = "P" + UUID.randomUUID();

    @BeforeEach
    void logIn() {
        // Runs before each test so every call starts authorized; the refusal test switches to
        // another user and must log back in itself.
        login("admin");
    }

    @AfterEach
    void logOut() {
        // Clears the login so one test's identity cannot carry over into the next test run on the
        // same thread.
        SecurityContextHolder.clearContext();
    }

    static ProductResourceModule module(String product, String name, boolean singleton) {
        // The label is the name plus " DB", and the assertions depend on it: the expiration report
        // is looked up by it, and the integrator ACL default key is built from it. The module's
        // vmargs "-Xss1m" and memory 512 are what instances show when nothing overrides them.
        return new ProductResourceModule(name, name + " DB", singleton, 0, 0, 512, "-Xss1m", Map.of("a", "1"), Map.of(), 30,
                new ProductResourceProduct(product, product + " label"));
    }

    static ProductResourceConfiguration config(String product, String module, String name, Map<String, String> properties, int maxActive) {
        // Vmargs and several other fields are left null, which is why the first test expects the
        // module's "-Xss1m" to show in the listed configuration.
        return new ProductResourceConfiguration(product, null, module, null, name, properties, maxActive, false, 0, 0, null, null, null, 30);
    }

    private ProductResourceInstance instance(String module, String name) throws Exception {
        // Scans every instance in the manager and matches product, module and name, returning null
        // when none matches. The product check skips instances with the same module and name left
        // by other tests.
        return resources.listProductResourceInstances().stream()
                .filter(i -> i.getProductName().equals(product) && i.getModuleName().equals(module) && i.getName().equals(name))
                .findFirst().orElse(null);
    }

    @Test
    void aResourceIsCreatedUpdatedListedOverriddenAndDeleted() throws Exception {
        resources.register(module(product, "geo", false));
        List<Object> removed = new ArrayList<>();
        // Collects the identifier of each removal event, so the test can later check that deleting
        // fires exactly one event for this resource.
        EventListener<ProductResourceRemovedEvent> listener = e -> removed.add(e.getProductResourceIdentifier());
        // The listener must be registered before the delete below, or the removal event would be
        // missed.
        ServerContext.bean("eventDispatcher", ProductEventRuntimePublisher.class).registerListener(listener, ProductResourceRemovedEvent.class);

        resources.create(config(product, "geo", "world", Map.of("db", "x"), 2));
        ProductResourceIdentifier id = new ProductResourceIdentifier(product, "geo", "world");
        assertTrue(resources.isProductResourceConfigurationExist(product, "geo", "world"));
        // The maxActive of 2 passed to create comes back unchanged through get.
        assertEquals(2, resources.get(id).getMaxActive());
        // The configuration carries no vmargs of its own, so the listed value comes from the
        // module.
        assertEquals("-Xss1m", resources.listProductResourceConfigurations(product, "geo").iterator().next().getVmargs());
        resources.update(config(product, "geo", "world", Map.of("db", "y"), 3));
        // Update replaces the whole property map, so "x" does not survive next to "y".
        assertEquals(Map.of("db", "y"), resources.get(id).getProperties());
        resources.setMemory(product, "geo", "world", 256, 1024);
        // After setMemory with minimum 256 and maximum 1024, both values show on the instance,
        // replacing the module's 512.
        assertEquals(List.of(256, 1024), List.of(instance("geo", "world").getMinimumMemory(), instance("geo", "world").getMaximumMemory()));
        assertEquals(List.of(new ProductResourceDescriptor("world")), new ArrayList<>(resources.listProductResourceDescriptors(product, "geo")));
        assertEquals("geo DB", resources.getModule(product, "geo").getLabel());
        assertTrue(resources.listProductResourceModules().stream().anyMatch(m -> m.getProduct().getName().equals(product)));

        ProductResourceFileOverrides overrides = new ProductResourceFileOverrides();
        overrides.setVmargs("-Xss2m");
        // Overrides are set per product and module, not per resource, yet they show on the "world"
        // instance below.
        resources.setOverrides(product, "geo", overrides);
        assertTrue(instance("geo", "world").isOverride());
        // The override's "-Xss2m" replaces the module's "-Xss1m" on the instance.
        assertEquals("-Xss2m", instance("geo", "world").getVmargs());

        resources.delete(product, "geo", "world");
        assertFalse(resources.isProductResourceConfigurationExist(product, "geo", "world"));
        // Only this test's identifier is expected, which confirms the delete fired exactly one
        // removal event.
        assertEquals(List.of(id), removed);
        // The runtime publisher records every call as a "verb identifier" string. The check uses
        // containsAll because the shared publisher also holds calls made by other tests.
        assertTrue(runtime.getCalls().containsAll(List.of("create " + id, "update " + id, "delete " + id)));
    }

    @Test
    void aSingletonModuleGetsADefaultInstanceAndIntegratorDefaultsOnItsType() throws Exception {
        // Registering a singleton module is enough: the test expects an instance named "default"
        // without any create call.
        resources.register(module(product, "single", true));
        ProductResourceInstance instance = instance("single", "default");
        // The expected maxActive of 4 and maximum memory of 512 belong to the default instance;
        // the module itself was built with zero for its first two numeric settings.
        assertEquals(4, instance.getMaxActive());
        assertEquals(512, instance.getMaximumMemory());
        assertEquals(32, ServerContext.bean("aclConfigurationManager", AclConfigurationManager.class)
                .getSidDefaults("integrator", false).get("DB Resource.single DB"));
    }

    @Test
    void memoryBoundsAndMissingNamesAndDeniedCallsAreRefused() throws Exception {
        resources.register(module(product, "geo", false));
        resources.create(config(product, "geo", "world", Map.of(), 1));
        ProductResourceConfigurationException e = assertThrows(ProductResourceConfigurationException.class,
                () -> resources.setMemory(product, "geo", "world", 2048, 1024));
        // The reason sits in the cause of the configuration exception, not in its own message.
        assertEquals("Minimum memory cannot be higher than the maximum memory: min=2048 max=1024", e.getCause().getMessage());
        assertEquals("Cannot have null product name",
                assertThrows(ProductResourceConfigurationException.class, () -> resources.delete(null, "geo", "x")).getCause().getMessage());
        assertEquals("Cannot have null configuration",
                assertThrows(ProductResourceConfigurationException.class, () -> resources.update(null)).getMessage());

        // The user "bob" lacks the rights, so both the read and the delete are refused with
        // Spring's AccessDeniedException.
        loginWith("bob");
        ProductResourceIdentifier id = new ProductResourceIdentifier(product, "geo", "world");
        assertEquals("Not authorized to read resource", assertThrows(AccessDeniedException.class, () -> resources.get(id)).getMessage());
        assertThrows(AccessDeniedException.class, () -> resources.delete(product, "geo", "world"));
        login("admin");
        // Logged back in as admin, the resource is still there, which shows the refused delete
        // changed nothing.
        assertTrue(resources.isProductResourceConfigurationExist(product, "geo", "world"));
    }

    @Test
    void theFirstNodesArtifactsAreAdoptedAndOtherNodesMustMatch() throws Exception {
        resources.register(module(product, "geo", false));
        resources.create(config(product, "geo", "world", Map.of(), 1));
        resources.create(config(product, "geo", "plain", Map.of(), 1));
        ProductResourceIdentifier world = new ProductResourceIdentifier(product, "geo", "world");
        String stageName = "GeoLookup" + UUID.randomUUID();

        // Node n1 reports that creation has started, which puts its status at Starting.
        resources.resourceCreationStart(world, "n1");
        assertEquals(Status.Starting, status(world, "n1").getStatus());
        Thread.sleep(2); // a node's status keeps only a report newer than the last one
        // The first successful report is adopted: its stages are registered and its version
        // becomes the instance's version.
        resources.resourceCreationSuccess(world, artifacts("1.0", stageName), "n1");
        assertNotNull(stages.getStage(stageName));
        assertEquals(Status.Available, status(world, "n1").getStatus());
        assertEquals("1.0", instance("geo", "world").getVersionInfo().getVersion());
        // A second node reporting the same artifacts is accepted as Available.
        resources.resourceCreationSuccess(world, artifacts("1.0", stageName), "n2");
        assertEquals(Status.Available, status(world, "n2").getStatus());
        // Node n3 reports version 2.0 instead of the adopted 1.0, so its status carries the
        // mismatch comment.
        resources.resourceCreationSuccess(world, artifacts("2.0", stageName), "n3");
        assertEquals("Deployed artifacts do not match", status(world, "n3").getComments());

        ProductResourceIdentifier plain = new ProductResourceIdentifier(product, "geo", "plain");
        // This resource has no stages in its artifacts; two nodes reporting the same version both
        // end up Available.
        resources.resourceCreationSuccess(plain, new ProductResourceArtifacts(new VersionInfo("Geo", "1.0"), null, List.of()), "n1");
        resources.resourceCreationSuccess(plain, new ProductResourceArtifacts(new VersionInfo("Geo", "1.0"), null, List.of()), "n2");
        assertEquals(Status.Available, status(plain, "n2").getStatus());
        // A failed creation stores the given reason as the node's comment unchanged.
        resources.resourceCreationFailed(plain, "n3", "no disk");
        assertEquals("no disk", status(plain, "n3").getComments());
        Thread.sleep(2);
        resources.resourceRemovalFailure(plain, "n2", "busy");
        // A removal failure stores the reason after the prefix "Unable to remove resource: ".
        assertEquals("Unable to remove resource: busy", status(plain, "n2").getComments());
        // A successful removal drops the node's status entry, so only n1 and n3 remain for the
        // resource.
        resources.resourceRemovalSuccess(plain, "n2");
        assertEquals(List.of("n1", "n3"), statuses.getStatus("productResource", product + ".geo.plain").getNodeStatuses().stream()
                .map(NodeStatus::getNodeId).sorted().toList());

        ProductResourceIdentifier unknown = new ProductResourceIdentifier(product, "geo", "nope");
        // A report for a resource that was never created still gets a status entry, with a comment
        // naming the unknown identifier.
        resources.resourceCreationSuccess(unknown, new ProductResourceArtifacts(null, null, List.of()), "n1");
        assertEquals("Unable to find product resource for status update: " + unknown, status(unknown, "n1").getComments());

        resources.delete(product, "geo", "world");
        // Deleting the resource also unregisters the stage that was registered from its adopted
        // artifacts.
        assertNull(stages.getStage(stageName));
    }

    /** A node's report of two stages with ports, schemas and options, built anew for each node. */
    private static ProductResourceArtifacts artifacts(String version, String stageName) {
        // Builds two stages, the given name and the same name with "Batch" appended. Each has one
        // input port with a one-field schema and one option, so the manager has ports, schemas and
        // options to compare between nodes.
        List<StageMetadata> metadatas = new ArrayList<>();
        for (String name : List.of(stageName, stageName + "Batch")) {
            Port port = new Port("input", false);
            port.setSchema(new Schema("address", List.of(new Field("city", new ConcreteFieldType("string")))));
            StageInterface stageInterface = new StageInterface(new ArrayList<>(List.of(port)), new ArrayList<>());
            stageInterface.getOptions().add(new Option("mode"));
            StageMetadata stage = new StageMetadata();
            stage.setName(name);
            stage.setStageInterface(stageInterface);
            metadatas.add(stage);
        }
        return new ProductResourceArtifacts(new VersionInfo("Geo", version), null, metadatas);
    }

    private NodeStatus status(ProductResourceIdentifier id, String node) {
        // Status entries are kept under the type "productResource" and the key
        // product.module.name, the same key format the removal check in the node test reads
        // directly.
        return statuses.getNodeStatus("productResource", id.getProduct() + "." + id.getModule() + "." + id.getName(), node);
    }

    @Test
    void theExpirationReportGroupsInstancesUnderTheirModule() throws Exception {
        resources.register(module(product, "geo", false));
        resources.create(config(product, "geo", "world", Map.of(), 1));
        // The expiry date is ten days ahead: 10 × 24 × 3600 × 1000 = 864,000,000 ms after the
        // current time.
        Date date = new Date(System.currentTimeMillis() + 10L * 24 * 3600 * 1000);
        // Expiration info arrives with a node's creation report, without any version or stages.
        resources.resourceCreationSuccess(new ProductResourceIdentifier(product, "geo", "world"),
                new ProductResourceArtifacts(null, new ExpirationInfo("world", date), List.of()), "n1");
        // The report has one entry per module, named by the module label "geo DB".
        ExpirationInfo geo = resources.getExpirationInfos().stream().filter(i -> i.getName().equals("geo DB")).findFirst().orElseThrow();
        // The entry for the "geo DB" module holds the expiration info that node n1 reported for
        // the "world" instance.
        assertEquals(List.of(new ExpirationInfo("world", date)), List.of(geo.getExpirationInfo()));
    }

    @Test
    void resourcesNamingProductDataInTheirSettingsAreLinkedToIt() throws Exception {
        // The same bean that stores resource configurations is used here through its data-link
        // interface.
        ProductResourceToDataLinkManager links = ServerContext.bean("productResourceConfigurationStore", ProductResourceToDataLinkManager.class);
        String db = "db" + UUID.randomUUID();
        resources.register(module(product, "geo", false));
        // The product data name db sits between "/ref-data/spd-" and "/geo" in a property value,
        // and that is what links the "world" resource to it.
        resources.create(config(product, "geo", "world", Map.of("data", "/ref-data/spd-" + db + "/geo"), 1));
        // A resource with null properties is created without error and links to nothing.
        resources.create(config(product, "geo", "bare", null, 1));
        assertEquals(List.of("world"), links.getLinkedResources(db).stream().map(ProductResourceInstance::getName).toList());
        // The update replaces the properties with an empty map, so the link to db disappears.
        resources.update(config(product, "geo", "world", Map.of(), 1));
        assertTrue(links.getLinkedResources(db).isEmpty());
        assertTrue(links.getLinkedResources("unknown" + db).isEmpty());
    }

    @Test
    void aStagesDatabaseOptionsAreLinkedToTheirResourcesAndReplaced() throws Exception {
        ResourceToStagePersister persister = ServerContext.bean("resourceToStagePersister", ResourceToStagePersister.class);
        resources.register(module(product, "geo", false));
        resources.create(config(product, "geo", "world", Map.of(), 1));
        StageInterface stageInterface = new StageInterface(List.of(), List.of());
        // Only this option passes true as its second constructor argument; the other one passes
        // false.
        stageInterface.getOptions().add(new Option("Database", true, product, "geo"));
        stageInterface.getOptions().add(new Option("Other", false, product, "geo"));
        String stageId = "st" + UUID.randomUUID();

        persister.persist(new DataflowStageInfo(stageId, stageInterface, Map.of("Database", "world", "Other", "world")));
        // After the second save, which sets only Database, exactly one edge remains, and it is for
        // the Database option.
        persister.persist(new DataflowStageInfo(stageId, stageInterface, Map.of("Database", "world")));
        assertEquals(List.of("Database"), stageEdges(stageId).stream().map(e -> e.getProperty("option")).toList());
        Map<String, Object> cleared = new HashMap<>();
        // An empty value for the Database option clears its resource link.
        cleared.put("Database", "");
        // Saving the stage with the empty value leaves it with no resource-option edges.
        persister.persist(new DataflowStageInfo(stageId, stageInterface, cleared));
        assertTrue(stageEdges(stageId).isEmpty());
        persister.persist(new DataflowStageInfo(stageId, stageInterface, Map.of("Database", "world")));
        // Removing the stage drops the edge that was recreated just before.
        persister.remove(new DataflowStageInfo(stageId, stageInterface, Map.of()));
        assertTrue(stageEdges(stageId).isEmpty());
    }

    private static List<Edge> stageEdges(String stageId) {
        // Looks up the stage vertex in the graph by type "platform_DataflowStage" and its id.
        Vertex stage = ServerContext.bean("graphProvider", GraphProvider.class).getGraph().findVertex("platform_DataflowStage", "id", stageId);
        // When there is no vertex, an empty list comes back, so the emptiness checks pass whether
        // the vertex itself or only its edges were removed. Only incoming edges labelled
        // "dbResourceOption" are counted.
        return stage == null ? List.of() : StreamSupport.stream(stage.getEdges(Direction.INCOMING).spliterator(), false)
                .filter(e -> e.getLabel().equals("dbResourceOption")).toList();
    }
}
