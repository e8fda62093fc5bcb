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

    public void addEdge(Vertex from, String label, Vertex to) {
        Edge edge = new Edge(from, label, to);
        from.edges.add(edge);
        to.edges.add(edge);
    }

    public GraphResult query(Match match) {
        return match.evaluate(vertices);
    }
}
