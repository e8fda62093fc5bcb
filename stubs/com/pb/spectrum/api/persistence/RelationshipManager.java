// Stand-in for the host's relationship manager: relationships are edges of the graph stand-in
// between vertices labelled "platform_<entity class>" and keyed by their "id" property (or for an
// entity without one, its "name"; a vertex
// is made when first related); stored entities ride on their vertex, so related entities can be
// read back.
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.Vertex;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.springframework.beans.BeanWrapperImpl;

public class RelationshipManager {
    private static final String ENTITY = "entity";
    private Graph graph;

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graph = graphProvider.getGraph();
    }

    /** Keeps the stored entity on its vertex. */
    public synchronized void store(Class<?> entityClass, String id, Object entity) {
        vertex(label(entityClass), "id", id).setProperty(ENTITY, entity);
    }

    public synchronized void relate(Class<?> fromClass, String fromId, String type, Class<?> toClass, String toId) {
        graph.addEdge(vertex(label(fromClass), "id", fromId), type, vertex(label(toClass), "id", toId));
    }

    public synchronized void relate(Object from, String type, String toLabel, String toField, Object toValue,
            RelationshipProperty... properties) {
        Edge edge = graph.addEdge(vertex(label(from.getClass()), "id", key(from)), type, vertex(toLabel, toField, toValue));
        for (RelationshipProperty property : properties) {
            edge.setProperty(property.name(), property.value());
        }
    }

    public synchronized void relate(Object from, String type, Object to, RelationshipProperty... properties) {
        relate(from, type, label(to.getClass()), "id", key(to), properties);
    }

    /** Drops the entity's relationships of the type in the direction given. */
    public synchronized void unrelate(Object entity, String type, Direction direction) {
        removeEdges(graph.findVertex(label(entity.getClass()), "id", key(entity)), type, direction);
    }

    public synchronized void unrelate(Class<?> fromClass, String fromId, String type) {
        unrelate(label(fromClass), "id", fromId, type);
    }

    public synchronized void unrelate(String label, String field, Object value, String type) {
        removeEdges(graph.findVertex(label, field, value), type, Direction.BOTH);
    }

    private void removeEdges(Vertex vertex, String type, Direction direction) {
        if (vertex != null) {
            edges(vertex, type, direction).forEach(graph::removeEdge);
        }
    }

    /** The vertex's edges of that type in that direction, as a list of their own. */
    private static List<Edge> edges(Vertex vertex, String type, Direction direction) {
        return StreamSupport.stream(vertex.getEdges(direction).spliterator(), false)
                .filter(e -> e.getLabel().equals(type)).toList();
    }

    private static Object key(Object entity) {
        BeanWrapperImpl bean = new BeanWrapperImpl(entity);
        return bean.getPropertyValue(bean.isReadableProperty("id") ? "id" : "name");
    }

    public synchronized <T> ResultSet<T> findRelated(Class<?> fromClass, String fromId, String type,
            Class<T> resultClass, Direction direction) {
        Vertex vertex = graph.findVertex(label(fromClass), "id", fromId);
        if (vertex == null) {
            return new ResultSet<>(List.of());
        }
        return new ResultSet<>(edges(vertex, type, direction).stream().map(e -> e.getOther(vertex))
                .filter(v -> v.getLabel().equals(label(resultClass)) && v.getProperty(ENTITY) != null)
                .map(v -> resultClass.cast(v.getProperty(ENTITY))).collect(Collectors.toList()));
    }

    private Vertex vertex(String label, String field, Object value) {
        Vertex vertex = graph.findVertex(label, field, value);
        return vertex != null ? vertex : graph.addVertex(label, Map.of(field, value));
    }

    private static String label(Class<?> entityClass) {
        return "platform_" + entityClass.getSimpleName();
    }
}
