// Stand-in for the host's graph vertex: a label, its properties and its edges.
package com.pb.spectrum.api.persistence.graph;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class Vertex {
    private final String label;
    private final Map<String, Object> properties;
    final List<Edge> edges = new CopyOnWriteArrayList<>();

    Vertex(String label, Map<String, Object> properties) {
        this.label = label;
        this.properties = properties;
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

    public Iterable<Edge> getEdges(Direction direction) {
        return edges.stream().filter(e -> e.touches(this, direction)).collect(Collectors.toList());
    }
}
