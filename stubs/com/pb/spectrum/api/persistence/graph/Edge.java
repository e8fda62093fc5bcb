// Stand-in for the host's graph edge: a labelled relationship from one vertex to another.
package com.pb.spectrum.api.persistence.graph;

import java.util.HashMap;
import java.util.Map;

public class Edge {
    private final String label;
    private final Vertex from;
    private final Vertex to;
    private final Map<String, Object> properties = new HashMap<>();

    Edge(Vertex from, String label, Vertex to) {
        this.label = label;
        this.from = from;
        this.to = to;
    }

    public String getLabel() {
        return label;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    void detach() {
        from.edges.remove(this);
        to.edges.remove(this);
    }

    public Vertex getOther(Vertex vertex) {
        return vertex == from ? to : from;
    }

    boolean touches(Vertex vertex, Direction direction) {
        return direction != Direction.INCOMING && from == vertex || direction != Direction.OUTGOING && to == vertex;
    }
}
