/*
 * Tests the entity type registry used for lineage and impact analysis, against a shared graph
 * store. The helpers build types whose id and label come from the vertex properties "name" and
 * "title", and add matching vertices. The tests cover the platform's own types and their ACL
 * entry, paging by id and filtering by value, and product types linked to parents. They also cover
 * how a dataflow lists its versions. Type and product names carry random UUIDs, so repeated runs
 * never clash in the shared registry or graph.
 */
package com.pb.spectrum.platform.server.config.core.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityParameter;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityValue;
import com.pb.spectrum.platform.server.config.core.ServerContext;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.entity.EntityTypeConfigurationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EntityTypeConfigurationManagerTest {
    private final EntityTypeConfigurationManager types = ServerContext.bean("entityTypeConfigurationManager", EntityTypeConfigurationManager.class);
    private final Graph graph = ServerContext.bean("graphProvider", GraphProvider.class).getGraph();

    /**
     * Passing no parents leaves the parent list null rather than empty, so the type is registered
     * at top level.
     */
    private static EntityType type(String name, String... parents) {
        EntityType type = new EntityType();
        type.setName(name);
        type.setLabelName("label_" + name);
        type.setFieldIdName("name");
        type.setFieldLabelName("title");
        type.setParents(parents.length == 0 ? null : List.of(parents));
        return type;
    }

    /**
     * The vertex properties match the helper's field names: "name" gives the entity id and "title"
     * gives its label.
     */
    private Vertex vertex(String label, String name) {
        return graph.addVertex(label, Map.of("name", name, "title", "Title " + name));
    }

    private static List<Serializable> ids(Collection<EntityValue> values) {
        return values.stream().map(EntityValue::getId).collect(Collectors.toList());
    }

    @Test
    void startRegistersTheAclTypeAndThePlatformTypesWithVersionsUnderTheirFlows() throws Exception {
        AclConfigurationManager acl = ServerContext.bean("aclConfigurationManager", AclConfigurationManager.class);
        // The lineage ACL type is registered during startup, with the value 1.
        assertEquals(1, acl.getTypes().get(EntityTypeConfigurationManager.LINEAGE_IMPACT_ANALYSIS_ACL_TYPE));
        // Lookups ignore case: "dataflow" and "DATAFLOWVERSION" both resolve. The version type is
        // found by name, yet it is the same instance as Dataflow's first child and is not listed
        // at top level.
        EntityType dataflow = types.getEntityType("dataflow");
        assertEquals("platform_Dataflow", dataflow.getLabelName());
        assertSame(dataflow.getChildren().get(0), types.getEntityType("DATAFLOWVERSION"));
        assertFalse(types.listEntityTypes().stream().anyMatch(t -> t.getName().equals("DataflowVersion")));
        assertNull(types.getEntityType("nope"));
    }

    @Test
    void entitiesOfATypeArePagedAndOrderedByIdAndFilteredByValue() throws Exception {
        String name = "T" + UUID.randomUUID();
        types.registerEntityTypes("p" + name, new ArrayList<>(List.of(type(name))));
        // Vertices are added out of order. The listing sorts by id to a, b, c, d, so offset 1 and
        // limit 2 return b and c.
        for (String id : new String[] {"c", "a", "b", "d"}) {
            vertex("label_" + name, id);
        }
        // The lower-case type name still resolves, and a null value means no filter.
        List<EntityValue> page = new ArrayList<>(types.listEntities(new EntityParameter(name.toLowerCase(), null), 1, 2));
        assertEquals(List.of("b", "c"), ids(page));
        // Each entity's label is read from the "title" field, and its type is the registered type
        // name.
        assertEquals("Title b", page.get(0).getLabel());
        assertEquals(name, page.get(0).getType());
        // A value returns only the entity with that id, and a value that matches nothing gives an
        // empty result rather than an error.
        assertEquals(List.of("a"), ids(types.listEntities(new EntityParameter(name, "a"), 0, 10)));
        assertTrue(types.listEntities(new EntityParameter(name, "zz"), 0, 10).isEmpty());

        // A type name that is not registered is refused with an EntityException.
        EntityException e = assertThrows(EntityException.class, () -> types.listEntities(new EntityParameter("nope" + name, null), 0, 10));
        assertEquals("Undefined entity type", e.getMessage());
    }

    @Test
    void productTypesJoinTheirParentsAndLeaveWithTheProduct() throws Exception {
        String product = "p" + UUID.randomUUID();
        EntityType parent = type(product + "Parent");
        // The nested type is attached directly to its parent. The child type only names its
        // parent, and the orphan names one that does not exist.
        EntityType nested = type(product + "Nested");
        parent.addChild(nested);
        EntityType child = type(product + "Child", parent.getName());
        EntityType orphan = type(product + "Orphan", "missing" + product);
        types.registerEntityTypes(product, new ArrayList<>(List.of(parent, child, orphan)));

        // At registration the child is linked under its parent, and it can be found
        // case-insensitively as the same instance.
        assertSame(child, types.getEntityType(child.getName().toUpperCase()));
        assertSame(nested, types.getEntityType(nested.getName()));
        // The nested child comes first because it was attached before registration; the named
        // child is appended after it. The orphan is dropped, since its parent cannot be found.
        assertEquals(List.of(nested, child), parent.getChildren());
        assertNull(types.getEntityType(orphan.getName()));
        Set<String> topLevel = types.listEntityTypes().stream().map(EntityType::getName).collect(Collectors.toSet());
        assertTrue(topLevel.contains(parent.getName()));
        assertFalse(topLevel.contains(child.getName()));

        // A parent with a value lists its children related to it over any one relationship.
        Vertex p = vertex(parent.getLabelName(), "p1");
        // c1 and c2 are linked to p1 in opposite directions and by different relationships, and
        // both are listed. c3 has no edge to p1 and is left out.
        graph.addEdge(p, "has", vertex(child.getLabelName(), "c1"));
        graph.addEdge(vertex(child.getLabelName(), "c2"), "uses", p);
        vertex(child.getLabelName(), "c3");
        List<EntityValue> children = new ArrayList<>(types.listEntities(new EntityParameter(parent.getName(), "p1"), 0, 10));
        assertEquals(Set.of("c1", "c2"), Set.copyOf(ids(children)));
        assertEquals(child.getName(), children.get(0).getType());

        // Unregistering the product removes its types, both the top-level parent and the child
        // linked under it.
        types.unregisterEntityTypes(product);
        assertNull(types.getEntityType(parent.getName()));
        assertNull(types.getEntityType(child.getName()));
    }

    /**
     * Listing a dataflow by value returns its versions, each labelled with the relationship that
     * links it.
     */
    @Test
    void flowVersionsAreListedWithTheRelationshipToTheirFlow() throws Exception {
        String flow = "df" + UUID.randomUUID();
        Vertex dataflow = vertex("platform_Dataflow", flow);
        Vertex current = vertex("platform_DataflowVersion", flow + ".1");
        graph.addEdge(dataflow, "currentSaved", current);
        graph.addEdge(dataflow, "exposed", vertex("platform_DataflowVersion", flow + ".2"));
        // The edge named "other" is ignored, so only currentSaved and exposed links count.
        graph.addEdge(dataflow, "other", vertex("platform_DataflowVersion", flow + ".3"));
        // Version .4 is linked by both relationships and so appears twice, once for each label.
        // The stage reached from version .1 is not listed.
        Vertex both = vertex("platform_DataflowVersion", flow + ".4");
        graph.addEdge(dataflow, "currentSaved", both);
        graph.addEdge(dataflow, "exposed", both);
        graph.addEdge(current, "uses", vertex("platform_Stage", flow + ".stage"));
        Set<String> versions = types.listEntities(new EntityParameter("Dataflow", flow), 0, 10).stream()
                .map(v -> v.getType() + " " + v.getId() + " " + v.getLabel()).collect(Collectors.toSet());
        assertEquals(Set.of("DataflowVersion " + flow + ".1 currentSaved", "DataflowVersion " + flow + ".2 exposed",
                "DataflowVersion " + flow + ".4 currentSaved", "DataflowVersion " + flow + ".4 exposed"), versions);
    }
}
