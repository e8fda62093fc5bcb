// Stand-in for the host's graph edge: a labelled relationship from one vertex to another.
package com.pb.spectrum.api.persistence.graph;

public class Edge {
    private final String label;
    private final Vertex from;
    private final Vertex to;

    Edge(Vertex from, String label, Vertex to) {
        this.label = label;
        this.from = from;
        this.to = to;
    }

    public String getLabel() {
        return label;
    }

    public Vertex getOther(Vertex vertex) {
        return vertex == from ? to : from;
    }

    boolean leaves(Vertex vertex, Direction direction) {
        return direction != Direction.IN && from == vertex || direction != Direction.OUT && to == vertex;
    }
}
