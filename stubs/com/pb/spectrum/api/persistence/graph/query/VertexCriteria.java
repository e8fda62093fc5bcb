// Stand-in for the host's graph pattern: a vertex of a label bound to an alias, reached from the
// previous vertex of the pattern over relationships of the given types (any type when none) and
// direction, in a number of hops.
package com.pb.spectrum.api.persistence.graph.query;

import com.pb.spectrum.api.persistence.graph.Direction;
import com.pb.spectrum.api.persistence.graph.Edge;
import com.pb.spectrum.api.persistence.graph.Vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VertexCriteria {
    final String alias;
    private final String label;
    private final VertexCriteria previous;
    private Direction direction;
    private String relationshipAlias;
    private List<String> relationshipTypes = List.of();
    private Length length = Length.range(1, 1);

    VertexCriteria(String alias, String label, VertexCriteria previous) {
        this.alias = alias;
        this.label = label;
        this.previous = previous;
    }

    public VertexCriteria relatesTo(Direction direction, String relationshipAlias, String... relationshipTypes) {
        this.direction = direction;
        this.relationshipAlias = relationshipAlias;
        this.relationshipTypes = Arrays.asList(relationshipTypes);
        return this;
    }

    public VertexCriteria relatesTo(Direction direction, String relationshipAlias, Length length) {
        this.direction = direction;
        this.relationshipAlias = relationshipAlias;
        this.length = length;
        return this;
    }

    public VertexCriteria vertex(String alias, String label) {
        return new VertexCriteria(alias, label, this);
    }

    /** Extends each row by every way this pattern matches; an alias already bound must match the same vertex. */
    List<Map<String, Object>> bind(List<Map<String, Object>> rows, Collection<Vertex> vertices) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (previous == null) {
            for (Map<String, Object> row : rows) {
                for (Vertex vertex : vertices) {
                    if (vertex.getLabel().equals(label) && (!row.containsKey(alias) || row.get(alias) == vertex)) {
                        result.add(with(row, alias, vertex));
                    }
                }
            }
            return result;
        }
        for (Map<String, Object> row : previous.bind(rows, vertices)) {
            List<Vertex> reached = List.of((Vertex) row.get(previous.alias));
            for (int hop = 1; hop <= previous.length.max; hop++) {
                List<Vertex> next = new ArrayList<>();
                for (Vertex from : reached) {
                    for (Edge edge : from.getEdges(previous.direction)) {
                        if (previous.relationshipTypes.isEmpty() || previous.relationshipTypes.contains(edge.getLabel())) {
                            Vertex to = edge.getOther(from);
                            next.add(to);
                            if (hop >= previous.length.min && to.getLabel().equals(label)) {
                                result.add(with(with(row, previous.relationshipAlias, edge), alias, to));
                            }
                        }
                    }
                }
                reached = next;
            }
        }
        return result;
    }

    private static Map<String, Object> with(Map<String, Object> row, String alias, Object value) {
        Map<String, Object> result = new HashMap<>(row);
        if (alias != null) {
            result.put(alias, value);
        }
        return result;
    }
}
