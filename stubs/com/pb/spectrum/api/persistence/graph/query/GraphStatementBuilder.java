// Stand-in for the host's graph query builder.
package com.pb.spectrum.api.persistence.graph.query;

public class GraphStatementBuilder {
    public Match match(VertexCriteria... criteria) {
        return new Match(criteria);
    }
}
