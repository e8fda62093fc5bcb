// Stand-in for the host's graph database: an in-memory labelled property graph that answers the
// queries built with the statement builder.
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.GraphResult;
import com.pb.spectrum.api.persistence.graph.query.Match;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Graph {
    private final List<Vertex> vertices = new CopyOnWriteArrayList<>();

    public Vertex addVertex(String label, Map<String, Object> properties) {
        Vertex vertex = new Vertex(label, new HashMap<>(properties));
        vertices.add(vertex);
        return vertex;
    }

    public Edge addEdge(Vertex from, String label, Vertex to) {
        Edge edge = new Edge(from, label, to);
        from.edges.add(edge);
        to.edges.add(edge);
        return edge;
    }

    /** The first vertex with this label whose property has this value, or null. */
    public Vertex findVertex(String label, String property, Object value) {
        return vertices.stream().filter(v -> v.getLabel().equals(label) && value.equals(v.getProperty(property)))
                .findFirst().orElse(null);
    }

    public void removeEdge(Edge edge) {
        edge.detach();
    }

    public GraphResult query(Match match) {
        return match.evaluate(vertices);
    }
}
