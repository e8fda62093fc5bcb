// Stand-in for the host's graph persistence: one in-memory graph and its statement builder.
package com.pb.spectrum.api.persistence.graph;

import com.pb.spectrum.api.persistence.graph.query.GraphStatementBuilder;

public class GraphProvider {
    private final Graph graph = new Graph();

    public Graph getGraph() {
        return graph;
    }

    public GraphStatementBuilder getGraphStatementBuilder() {
        return new GraphStatementBuilder();
    }
}
