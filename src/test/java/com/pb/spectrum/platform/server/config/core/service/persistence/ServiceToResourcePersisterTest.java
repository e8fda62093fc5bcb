/*
 * Checks that registering a service stage whose option names a database resource links the
 * service's graph vertex to that resource instance, and that unregistering removes both the
 * service and the link. The test first registers a product with a "geo" module and creates the
 * "world" instance in the resource store. It then registers a stage whose "Database" option
 * defaults to "world". Finally it inspects the incoming "serviceDefault" edges on the service
 * vertex before and after unregistering.
 */
package com.pb.spectrum.platform.server.config.core.service.persistence;

import static com.pb.spectrum.platform.server.config.core.FlowFixtures.stage;
import static com.pb.spectrum.platform.server.config.core.FlowFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.g1.dcg.stage.metadata.Option;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.config.api.resource.ProductResourceInstance;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.resource.impl.ProductResourceConfigurationStore;
import com.pb.spectrum.platform.server.config.core.service.ServiceConfigurationManager;
import com.pb.spectrum.platform.server.config.core.stage.StageConfigurationManager;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class ServiceToResourcePersisterTest {
    @Test
    void aServiceWhoseStageHasADatabaseResourceOptionIsLinkedToTheResourceUntilRemoved() throws Exception {
        // The store comes from the shared server context, so its state outlives this test; unique
        // names keep this product from clashing with others.
        ProductResourceConfigurationStore store = ServerContext.bean("productResourceConfigurationStore", ProductResourceConfigurationStore.class);
        String product = unique("Spatial");
        // Registers the product with a single "geo" module, which getModule on the following lines
        // relies on.
        store.register(product, product, "geo", "geo", false, 1, 0, 0, null, Map.of(), Map.of(), 0);
        ProductResourceInstance world = new ProductResourceInstance();
        world.setName("world");
        world.setModule(store.getModule(product, "geo"));
        store.create(world);

        StageMetadata stage = stage(unique("Geocode"), List.of("in"), List.of("out"), null);
        stage.setService(true);
        // The option is tied to the product and its "geo" module, and its default "world" names
        // the instance created above, so the edge should end at that instance.
        Option database = new Option("Database", true, product, "geo");
        database.setDefaultValue("world");
        stage.getStageInterface().getOptions().add(database);
        StageConfigurationManager stages = ServerContext.bean("stageConfigurationManager", StageConfigurationManager.class);
        stages.registerStage(stage, false);

        // Finds the service by the vertex whose "id" property equals the stage name.
        Vertex service = ServerContext.bean("graphProvider", GraphProvider.class).getGraph()
                .findVertex("platform_ServiceConfiguration", "id", stage.getName());
        List<Edge> edges = serviceDefaults(service);
        // Exactly one serviceDefault edge is expected; it carries the option name, and its far end
        // is the vertex whose id the store gives for product, "geo" and "world".
        assertEquals(1, edges.size());
        assertEquals("Database", edges.get(0).getProperty("optionName"));
        assertEquals(store.getResourceId(product, "geo", "world"), edges.get(0).getOther(service).getProperty("id"));

        // The vertex captured earlier is queried again after unregistering and must then report no
        // serviceDefault edges.
        stages.unregisterStage(stage, true);
        assertNull(ServerContext.bean("serviceConfigurationManager", ServiceConfigurationManager.class).getService(stage.getName()));
        assertEquals(List.of(), serviceDefaults(service));
    }

    /**
     * getEdges yields an Iterable, so it is wrapped in a sequential stream and filtered by label;
     * a vertex with no such edges gives an empty list.
     */
    private static List<Edge> serviceDefaults(Vertex service) {
        return StreamSupport.stream(service.getEdges(Direction.INCOMING).spliterator(), false)
                .filter(e -> e.getLabel().equals("serviceDefault")).toList();
    }
}
