/*
 * Keeps an in-memory registry of entity types per product and answers entity listings by querying
 * a graph store. start() registers an ACL type, reads a bundled JSON list of types and registers
 * it as the "platform" product. Registering links each type under the types named as its parents,
 * then leaves only parentless types in the product's list, so children are reached through their
 * parents. listEntities resolves a type by name, builds a match with an optional id filter and
 * optional matches for its children, runs it, and turns the matching vertices into EntityValue
 * objects holding an id, a label or relationship label, and the type name.
 */
package com.pb.spectrum.platform.server.config.core.metadata.entity.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;
import com.pb.spectrum.api.persistence.graph.query.Length;
import com.pb.spectrum.api.persistence.graph.query.Match;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.graph.query.OrderBy;
import com.pb.spectrum.api.persistence.graph.query.Result;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.graph.query.VertexCriteria;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityException;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityParameter;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityType;
import com.pb.spectrum.platform.server.config.api.metadata.entity.EntityValue;
import com.pb.spectrum.platform.server.config.core.acl.AclConfigurationManager;
import com.pb.spectrum.platform.server.config.core.metadata.entity.EntityTypeConfigurationManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class EntityTypeConfigurationManagerImpl implements EntityTypeConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(EntityTypeConfigurationManagerImpl.class);
    /**
     * Upper bound on path length when matching a parent to a non-version child; with 1, only
     * direct neighbours are matched.
     */
    private int MAX_RELATIONSHIP = 1;
    private AclConfigurationManager aclConfigurationManager;
    /**
     * Maps a product name to its top-level entity types; registering the same product again
     * replaces its list.
     */
    private ConcurrentMap<String, List<EntityType>> deployedEntityTypes = new ConcurrentHashMap<>();
    private GraphProvider graphProvider;
    private ObjectMapper objectMapper;

    public void setAclConfigurationManager(AclConfigurationManager mgr) {
        aclConfigurationManager = mgr;
    }

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    public void setJsonObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void start() throws IOException {
        aclConfigurationManager.registerType(LINEAGE_IMPACT_ANALYSIS_ACL_TYPE, 1, true);

        String entities;
        // The resource is read through this class's class loader, and the text is parsed with the
        // injected mapper, so setJsonObjectMapper must be called before start.
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("com/pb/spectrum/platform/server/config/core/metadata/entity/entities.json")) {
            entities = IOUtils.toString(in);
        }
        List<EntityType> entityTypesDefinition = objectMapper.readValue(entities, new TypeReference<List<EntityType>>() {
        });
        registerEntityTypes("platform", entityTypesDefinition);
    }

    @Override
    public void registerEntityTypes(String product, List<EntityType> entityTypes) {
        // The list is stored before parents are resolved, so updateParents, which looks parents up
        // through getEntityType, can find parents in this same list as well as in other products.
        deployedEntityTypes.put(product, entityTypes);
        updateParents(entityTypes);
        // This mutates the caller's list, which is also the stored one: for [A, B with parents
        // [A]], B becomes a child of A and the product keeps only [A], so the list must be
        // mutable.
        entityTypes.removeIf(t -> (t.getParents() != null && t.getParents().size() > 0));
    }

    @Override
    public void unregisterEntityTypes(String product) {
        deployedEntityTypes.remove(product);
    }

    /**
     * Returns a fresh flat list of every product's top-level types; children are not included here
     * and are reached only through getType's recursion.
     */
    public Collection<EntityType> listEntityTypes() throws EntityException {
        List<EntityType> types = new ArrayList<>();
        deployedEntityTypes.values().forEach(types::addAll);
        return types;
    }

    @Override
    public EntityType getEntityType(String name) throws EntityException {
        return getType(name, listEntityTypes());
    }

    @Transactional
    public Collection<EntityValue> listEntities(EntityParameter entityParameter, long skip, long limit) throws EntityException {
        GraphStatementBuilder statementBuilder = graphProvider.getGraphStatementBuilder();
        Graph graph = graphProvider.getGraph();
        List<VertexCriteria> criterias = new ArrayList<>();
        List<Operator> operators = new ArrayList<>();
        // An unknown type name gives null here, and buildOrderBy on the next line then throws
        // EntityException before the null is used anywhere else.
        EntityType type = getType(entityParameter.getType(), listEntityTypes());
        OrderBy orderBy = buildOrderBy(type);
        criterias.addAll(buildCriteria(type));
        operators.addAll(buildOperators(entityParameter, type));
        List<EntityType> types = new ArrayList<>();
        // The main match uses the type's name and label name; a where clause is added only when an
        // id value was given.
        Match match = statementBuilder.match(criterias.toArray(new VertexCriteria[criterias.size()]));
        if (operators.size() > 0) {
            match.where(Operators.and(operators.toArray(new Operator[operators.size()])));
        }
        Result[] result;
        // Children are queried only when an id value is given; without one, the listing returns
        // the type's own vertices.
        if (type.getChildren().size() > 0 && entityParameter.getValue() != null && !entityParameter.getValue().equals("")) {
            for (EntityType t : type.getChildren()) {
                types.add(t);
                criterias = buildCriteriaParent(type,t);
                // Each child gets an optional match from the parent, filtered by the same id
                // condition on the parent, so a parent P with value "v" and children C1 and C2
                // returns the C1 and C2 vertices related to that P.
                match.optionalMatch(criterias.toArray(new VertexCriteria[criterias.size()])).where(Operators.and(operators.toArray(new Operator[operators.size()])));
            }
            result = buildResult(types);
        } else {
            types.add(type);
            result = new Result[]{Results.alias(type.getName())};
        }
        // Skip and limit page through the rows, which are ordered by the type's id field.
        match.returnValue(result).skip(skip).limit(limit).orderBy(new OrderBy[]{orderBy});
        GraphResult graphResult = graph.query(match);
        // The types passed on must match the aliases in the return clause, because getResult reads
        // one column per type name.
        return getResult(graphResult, types);
    }

    private EntityType getType(String type, Collection<EntityType> types) {
        // Depth-first and case-insensitive: a type is checked before its children, the first name
        // match wins, and null is returned when nothing matches.
        EntityType result = null;
        for (EntityType entityType : types) {
            if (entityType.getName().equalsIgnoreCase(type)) {
                result = entityType;
                break;
            } else if (entityType.getChildren() != null && entityType.getChildren().size() > 0) {
                result = getType(type, entityType.getChildren());
                if (result != null)
                    break;
            }
        }
        return result;
    }

    private void updateParents(List<EntityType> entityTypes) {
        for (EntityType entity : entityTypes) {
            try {
                if (entity.getParents() != null && entity.getParents().size() > 0) {
                    for (String parent : entity.getParents()) {
                        // Parents are looked up across all registered products, including types
                        // that still have parents, since this runs before the removeIf in
                        // registerEntityTypes.
                        EntityType parentType = getEntityType(parent);
                        // An undefined parent skips only the remaining parents of this entity: the
                        // exception is caught below, logged, and the loop moves on to the next
                        // entity.
                        if (parentType == null) throw new EntityException("Undefined entity type " + parent);
                        parentType.addChild(entity);
                    }
                }
                if (entity.getChildren() != null && entity.getChildren().size() > 0) {
                    // Recursion works on a copy, so addChild calls made while handling the
                    // children cannot change the list being iterated.
                    List<EntityType> children = new ArrayList<>(entity.getChildren());
                    updateParents(children);
                }
            } catch (EntityException e) {
                log.error("Error to set parent for entity " + entity.getName());
            }
        }
    }


    private List<VertexCriteria> buildCriteria(EntityType type) {
        List<VertexCriteria> result = new ArrayList<>();
        result.add(Criteria.match(type.getName(), type.getLabelName()));
        return result;
    }

    private List<VertexCriteria> buildCriteriaParent(EntityType typeParent, EntityType type) {
        List<VertexCriteria> result = new ArrayList<>();
        if (type != null && typeParent != null) {
            if (type.getName().equalsIgnoreCase("dataflowversion") || type.getName().equalsIgnoreCase("processflowversion")) {
                // For a version child, the relationship is aliased "rel" and limited to the
                // "exposed" or "currentSaved" labels in either direction, so each row carries that
                // edge for getResult.
                result.add(Criteria.match(typeParent.getName(), typeParent.getLabelName()).relatesTo(Direction.BOTH, "rel", "exposed","currentSaved").vertex(type.getName(), type.getLabelName()));
            } else
                result.add(Criteria.match(typeParent.getName(), typeParent.getLabelName()).relatesTo(Direction.BOTH, null, Length.range(1, MAX_RELATIONSHIP)).vertex(type.getName(), type.getLabelName()));
        }
        return result;
    }

    private List<Operator> buildOperators(EntityParameter current, EntityType type) {
        List<Operator> results = new ArrayList<>();
        // A null or empty value yields no operator, so no id filter is applied.
        if (current.getValue() != null && !current.getValue().equals("")) {
            results.add(Operators.eq(Operands.field(type.getName(), type.getFieldIdName()), Operands.value(current.getValue())));
        }
        return results;
    }

    private OrderBy buildOrderBy(EntityType type) throws EntityException {
        if (type != null) {
            return new OrderBy(Operands.field(type.getName(), type.getFieldIdName()), true);
        }
        throw new EntityException("Undefined entity type");

    }

    private Result[] buildResult(List<EntityType> types) throws EntityException {
        List<Result> results = new ArrayList<>();
        for (EntityType type : types) {
            if (type != null) {
                results.add(Results.alias(type.getName()));
                if (type.getName().equalsIgnoreCase("dataflowversion") || type.getName().equalsIgnoreCase("processflowversion")) {
                    // The "rel" column follows each version type, so getResult can read the
                    // matched relationship label by row.
                    results.add(Results.alias("rel"));
                }
            }
        }
        return results.toArray(new Result[results.size()]);
    }

    private List<EntityValue> getResult(GraphResult graphResult, List<EntityType> types) {
        if (graphResult.isEmpty())
            return Collections.emptyList();
        List<EntityValue> result = new ArrayList<>();
        // Listed under its flow, a version row's "rel" is the matched exposed or currentSaved
        // relationship.
        List<Edge> rels = graphResult.get("rel", Edge.class);
        for (EntityType type : types) {
            List<Vertex> verticesResult = graphResult.get(type.getName(), Vertex.class);
            if (verticesResult == null)
                continue;
            // The row index is shared with the rels column, which is how each version vertex is
            // paired with the edge from the same row.
            for (int row = 0; row < verticesResult.size(); row++) {
                Vertex vertex = verticesResult.get(row);
                // Null vertices come from optional matches that found no child for a row, and they
                // are skipped.
                if(vertex == null)
                    continue;
                // A type with a visibility field lists a vertex only when that property is true;
                // without that field, every vertex is listed.
                if (type.getFieldIsVisibleName() == null || type.getFieldIsVisibleName().equals("") || (Boolean) vertex.getProperty(type.getFieldIsVisibleName())) {
                    if (type.getName().equalsIgnoreCase("dataflowversion") || type.getName().equalsIgnoreCase("processflowversion")) {
                        String edgeType = "";
                        if (rels != null) {
                            edgeType = rels.get(row).getLabel();
                        } else {
                            for (Edge edge : vertex.getEdges(Direction.BOTH)) {
                                edgeType = edge.getLabel();
                            }
                        }
                        result.add(new EntityValue((Serializable) vertex.getProperty(type.getFieldIdName()), edgeType, type.getName()));
                    } else
                        result.add(new EntityValue((Serializable) vertex.getProperty(type.getFieldIdName()), (Serializable) vertex.getProperty(type.getFieldLabelName()), type.getName()));
                }
            }

        }
        return result;
    }
}
